package com.syntax.parser;

/** Syntax tree node Assignment (id 35): a call of {@code prefix:name(...)} or {@code name(...)}. */
public class AssignmentNode extends SimpleNode {
    private String prefix = "";
    private String name;

    public AssignmentNode(int id) {
        super(id);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + (prefix.isEmpty() ? "" : prefix + ":") + name + "]";
    }
}
