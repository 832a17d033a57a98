package com.syntax.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree-building stack of the parser. Each production opens a scope; the nodes pushed since
 * then become the children of the node that closes it.
 */
public class NodeBuilder {
    private final List<Node> nodes = new ArrayList<>();
    private final List<Integer> marks = new ArrayList<>();
    private int mark;

    /** Empties the stack for a new parse. */
    public void reset() {
        nodes.clear();
        marks.clear();
        mark = 0;
    }

    /** The number of nodes pushed in the current scope. */
    public int arity() {
        return nodes.size() - mark;
    }

    public void openScope(Node node) {
        marks.add(mark);
        mark = nodes.size();
        node.open();
    }

    /** Closes the scope; when the condition holds, the scope's nodes become the node's children. */
    public void closeScope(Node node, boolean condition) {
        if (condition) {
            closeScopeWithArity(node, arity());
        } else {
            mark = marks.remove(marks.size() - 1);
        }
    }

    /** Closes the scope, making the top {@code arity} nodes the node's children. */
    public void closeScopeWithArity(Node node, int arity) {
        mark = marks.remove(marks.size() - 1);
        for (int i = arity - 1; i >= 0; i--) {
            Node child = popNode();
            child.setParent(node);
            node.addChild(child, i);
        }
        node.close();
        nodes.add(node);
    }

    /** Drops the scope's nodes after a parse error. */
    public void clearScope(Node node) {
        while (nodes.size() > mark) {
            popNode();
        }
        mark = marks.remove(marks.size() - 1);
    }

    public Node popNode() {
        Node node = nodes.remove(nodes.size() - 1);
        if (nodes.size() < mark) {
            mark = marks.remove(marks.size() - 1);
        }
        return node;
    }
}
