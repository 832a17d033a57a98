package com.syntax.parser;

/** Syntax tree node MultiplicativeThird (id 17). */
public class MultiplicativeThirdNode extends SimpleNode {
    public MultiplicativeThirdNode(int id) {
        super(id);
    }
}
