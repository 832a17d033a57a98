package com.syntax.parser;

/** Syntax tree node Declaration (id 2). */
public class DeclarationNode extends SimpleNode {
    public DeclarationNode(int id) {
        super(id);
    }
}
