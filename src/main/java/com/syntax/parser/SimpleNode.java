/*
 * Supplies the shared body of the syntax tree nodes. NodeBuilder calls setParent, addChild and
 * close on a node as it closes a scope. Children live in a plain array that grows to fit the
 * highest index added.
 */
package com.syntax.parser;

import java.util.Arrays;

/**
 * Base class of the syntax tree nodes: id, parent, children and token image. {@link #toString()}
 * gives the node's name and image.
 */
public class SimpleNode implements Node {
    protected final int id;
    protected Node parent;
    /**
     * Starts empty rather than null, so getChildCount returns 0 for a leaf.
     */
    protected Node[] children = new Node[0];
    protected String image;

    public SimpleNode(int id) {
        this.id = id;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void setParent(Node parent) {
        this.parent = parent;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    @Override
    public void addChild(Node child, int index) {
        // NodeBuilder adds children from the last index down, so the first call sizes the array at
        // once; for example, arity 3 adds index 2 first, giving length 3.
        if (index >= children.length) {
            children = Arrays.copyOf(children, index + 1);
        }
        children[index] = child;
    }

    @Override
    public Node getChild(int index) {
        return children[index];
    }

    @Override
    public int getChildCount() {
        return children.length;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String toString() {
        // The id indexes TreeConstants.nodeNames, so an id outside 0 to 41 throws here.
        return TreeConstants.nodeNames[id] + (image != null ? "[" + image + "]" : "");
    }
}
