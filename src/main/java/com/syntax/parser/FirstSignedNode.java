package com.syntax.parser;

/** Syntax tree node FirstSigned (id 36). */
public class FirstSignedNode extends SimpleNode {
    public FirstSignedNode(int id) {
        super(id);
    }
}
