/*
 * Groups child nodes for tree walks: accept passes the node to the visitor, and the children are
 * exposed as a read-only view of the given list.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// A node that only groups other nodes.
class ContainerNode implements Node {
    private final List<Node> children;

    ContainerNode(List<Node> children) {
        this.children = Collections.unmodifiableList(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }
}
