package com.syntax.parser;

/** Syntax tree node Block (id 3). */
public class BlockNode extends SimpleNode {
    public BlockNode(int id) {
        super(id);
    }
}
