package com.syntax.parser;

/** Syntax tree node Unary (id 25). */
public class UnaryNode extends SimpleNode {
    public UnaryNode(int id) {
        super(id);
    }
}
