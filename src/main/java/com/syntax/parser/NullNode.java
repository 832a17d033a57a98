package com.syntax.parser;

/** Syntax tree node Null (id 41). */
public class NullNode extends SimpleNode {
    public NullNode(int id) {
        super(id);
    }
}
