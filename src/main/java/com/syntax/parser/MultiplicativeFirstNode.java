package com.syntax.parser;

/** Syntax tree node MultiplicativeFirst (id 15). */
public class MultiplicativeFirstNode extends SimpleNode {
    public MultiplicativeFirstNode(int id) {
        super(id);
    }
}
