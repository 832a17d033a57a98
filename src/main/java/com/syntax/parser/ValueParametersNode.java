package com.syntax.parser;

/** Syntax tree node ValueParameters (id 30). */
public class ValueParametersNode extends SimpleNode {
    public ValueParametersNode(int id) {
        super(id);
    }
}
