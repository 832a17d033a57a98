package com.syntax.parser;

/** Syntax tree node Entry (id 21). */
public class EntryNode extends SimpleNode {
    public EntryNode(int id) {
        super(id);
    }
}
