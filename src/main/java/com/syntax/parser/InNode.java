package com.syntax.parser;

/** Syntax tree node In (id 20). */
public class InNode extends SimpleNode {
    public InNode(int id) {
        super(id);
    }
}
