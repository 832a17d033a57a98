package com.syntax.parser;

/** Syntax tree node MethodCall (id 29). */
public class MethodCallNode extends SimpleNode {
    public MethodCallNode(int id) {
        super(id);
    }
}
