package com.syntax.parser;

/** Syntax tree node Expression (id 32). */
public class ExpressionNode extends SimpleNode {
    public ExpressionNode(int id) {
        super(id);
    }
}
