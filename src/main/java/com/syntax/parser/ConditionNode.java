package com.syntax.parser;

/** Syntax tree node Condition (id 31). */
public class ConditionNode extends SimpleNode {
    public ConditionNode(int id) {
        super(id);
    }
}
