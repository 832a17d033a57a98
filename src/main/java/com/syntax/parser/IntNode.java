package com.syntax.parser;

/** Syntax tree node Int (id 39). */
public class IntNode extends SimpleNode {
    public IntNode(int id) {
        super(id);
    }
}
