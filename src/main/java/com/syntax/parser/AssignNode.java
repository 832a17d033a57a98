package com.syntax.parser;

/** Syntax tree node Assign (id 6). */
public class AssignNode extends SimpleNode {
    public AssignNode(int id) {
        super(id);
    }
}
