package com.syntax.parser;

/** Syntax tree node Primary (id 26). */
public class PrimaryNode extends SimpleNode {
    public PrimaryNode(int id) {
        super(id);
    }
}
