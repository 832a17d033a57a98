package com.syntax.parser;

/** Syntax tree node Name (id 34). */
public class NameNode extends SimpleNode {
    public NameNode(int id) {
        super(id);
    }
}
