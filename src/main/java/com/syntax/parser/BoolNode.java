package com.syntax.parser;

/** Syntax tree node Bool (id 40). */
public class BoolNode extends SimpleNode {
    public BoolNode(int id) {
        super(id);
    }
}
