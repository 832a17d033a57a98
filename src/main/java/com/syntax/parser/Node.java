package com.syntax.parser;

/**
 * A node of the syntax tree built by {@link QueryParser}.
 */
public interface Node {

    /** Called when the node's scope opens, before its children are parsed. */
    void open();

    /** Called once all children have been added. */
    void close();

    void setParent(Node parent);

    Node getParent();

    /** Puts the child at the given index, growing the child list as needed. */
    void addChild(Node child, int index);

    Node getChild(int index);

    int getChildCount();
}
