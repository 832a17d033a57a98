package com.syntax.parser;

/** Syntax tree node Literal (id 27). */
public class LiteralNode extends SimpleNode {
    public LiteralNode(int id) {
        super(id);
    }
}
