package com.syntax.parser;

/** Syntax tree node Power (id 18). */
public class PowerNode extends SimpleNode {
    public PowerNode(int id) {
        super(id);
    }
}
