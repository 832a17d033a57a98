package com.syntax.parser;

/** Syntax tree node Primitive (id 24). */
public class PrimitiveNode extends SimpleNode {
    public PrimitiveNode(int id) {
        super(id);
    }
}
