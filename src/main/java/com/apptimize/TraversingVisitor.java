/*
 * Walks the tree pre-order and depth-first: each node is visited before its children, and the
 * children recurse through this same object, so a true anywhere ends every level at once.
 */
package com.apptimize;

// Visits a node and then its subtree with the given visitor; stops at the first visit that returns true.
class TraversingVisitor extends NodeVisitor {
    private final Visitor visitor;

    TraversingVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public boolean accept(Node node) {
        if (node.accept(visitor)) {
            return true;
        }
        for (Node child : node.getChildren()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }
}
