package com.syntax.parser;

/** Syntax tree node Root (id 0). */
public class RootNode extends SimpleNode {
    public RootNode(int id) {
        super(id);
    }
}
