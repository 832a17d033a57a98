package com.syntax.parser;

/** Syntax tree node MultiplicativeSecond (id 14). */
public class MultiplicativeSecondNode extends SimpleNode {
    public MultiplicativeSecondNode(int id) {
        super(id);
    }
}
