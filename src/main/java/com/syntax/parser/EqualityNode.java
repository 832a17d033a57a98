package com.syntax.parser;

/** Syntax tree node Equality (id 10). */
public class EqualityNode extends SimpleNode {
    public EqualityNode(int id) {
        super(id);
    }
}
