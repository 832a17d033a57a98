package com.syntax.parser;

/** Syntax tree node Decrement (id 23). */
public class DecrementNode extends SimpleNode {
    public DecrementNode(int id) {
        super(id);
    }
}
