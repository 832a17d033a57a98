package com.syntax.parser;

/** Syntax tree node Statement (id 1). */
public class StatementNode extends SimpleNode {
    public StatementNode(int id) {
        super(id);
    }
}
