package com.syntax.parser;

/** Syntax tree node Sequence (id 5). */
public class SequenceNode extends SimpleNode {
    public SequenceNode(int id) {
        super(id);
    }
}
