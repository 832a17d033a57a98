package com.syntax.parser;

/** Syntax tree node String (id 38). */
public class StringNode extends SimpleNode {
    public StringNode(int id) {
        super(id);
    }
}
