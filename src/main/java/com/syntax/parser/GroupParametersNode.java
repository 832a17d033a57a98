package com.syntax.parser;

/** Syntax tree node GroupParameters (id 8). */
public class GroupParametersNode extends SimpleNode {
    public GroupParametersNode(int id) {
        super(id);
    }
}
