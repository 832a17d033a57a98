package com.syntax.parser;

/** Syntax tree node Relational (id 11). */
public class RelationalNode extends SimpleNode {
    public RelationalNode(int id) {
        super(id);
    }
}
