package com.syntax.parser;

/** Syntax tree node Group (id 7). */
public class GroupNode extends SimpleNode {
    public GroupNode(int id) {
        super(id);
    }
}
