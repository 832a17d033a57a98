package com.syntax.parser;

/** Syntax tree node MultiplicativeFourth (id 16). */
public class MultiplicativeFourthNode extends SimpleNode {
    public MultiplicativeFourthNode(int id) {
        super(id);
    }
}
