package com.syntax.parser;

/** Syntax tree node AdditiveSecond (id 13). */
public class AdditiveSecondNode extends SimpleNode {
    public AdditiveSecondNode(int id) {
        super(id);
    }
}
