package com.syntax.parser;

/** Syntax tree node Increment (id 22). */
public class IncrementNode extends SimpleNode {
    public IncrementNode(int id) {
        super(id);
    }
}
