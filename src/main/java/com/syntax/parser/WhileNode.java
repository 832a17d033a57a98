package com.syntax.parser;

/** Syntax tree node While (id 33). */
public class WhileNode extends SimpleNode {
    public WhileNode(int id) {
        super(id);
    }
}
