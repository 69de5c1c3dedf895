/*
 * Combines two visitors into one walk over the tree.
 */
package com.apptimize;

// Lets two stages visit each node in turn; the subtree is skipped if either returns true.
class ChainStage extends NodeVisitor {
    private final Visitor first;
    private final Visitor second;

    ChainStage(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(Node node) {
        // Both visits happen before the OR, so the second visitor sees the node even when the
        // first asks to skip its subtree.
        boolean skipFirst = node.accept(first);
        boolean skipSecond = node.accept(second);
        return skipFirst || skipSecond;
    }
}
