package com.syntax.parser;

/** Syntax tree node GroupInvoke (id 19). */
public class GroupInvokeNode extends SimpleNode {
    public GroupInvokeNode(int id) {
        super(id);
    }
}
