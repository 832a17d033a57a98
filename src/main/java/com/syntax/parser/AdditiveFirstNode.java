package com.syntax.parser;

/** Syntax tree node AdditiveFirst (id 12). */
public class AdditiveFirstNode extends SimpleNode {
    public AdditiveFirstNode(int id) {
        super(id);
    }
}
