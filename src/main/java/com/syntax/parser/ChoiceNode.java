package com.syntax.parser;

/** Syntax tree node Choice (id 9). */
public class ChoiceNode extends SimpleNode {
    public ChoiceNode(int id) {
        super(id);
    }
}
