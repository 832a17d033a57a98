package com.syntax.parser;

/** Syntax tree node SecondSigned (id 37). */
public class SecondSignedNode extends SimpleNode {
    public SecondSignedNode(int id) {
        super(id);
    }
}
