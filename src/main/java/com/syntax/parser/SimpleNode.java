package com.syntax.parser;

import java.util.Arrays;

/**
 * Base class of the syntax tree nodes: id, parent, children and token image. {@link #toString()}
 * gives the node's name and image, {@link #toTree()} the whole subtree, one node a line.
 */
public class SimpleNode implements Node {
    protected final int id;
    protected Node parent;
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

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return TreeConstants.nodeNames[id] + (image != null ? "[" + image + "]" : "");
    }

    /** The subtree, indented by depth, one node a line. */
    public String toTree() {
        StringBuilder text = new StringBuilder();
        appendTree(this, "", text);
        return text.toString();
    }

    private static void appendTree(Node node, String indent, StringBuilder text) {
        text.append(indent).append(node).append(System.lineSeparator());
        for (int i = 0; i < node.getChildCount(); i++) {
            appendTree(node.getChild(i), indent + "  ", text);
        }
    }
}
