package com.syntax.parser;

/** Syntax tree node ValueAccess (id 28). */
public class ValueAccessNode extends SimpleNode {
    public ValueAccessNode(int id) {
        super(id);
    }
}
