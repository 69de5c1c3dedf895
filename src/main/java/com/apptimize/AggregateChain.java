/*
 * Recursion goes through child.accept(this), so each level pushes and pops its own filter state
 * around its subtree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Walks the metadata tree: on each node it pushes the node's outcome on every filter, lets the stage
// visit the node, walks the children unless the stage returned true, then pops the filters again.
class AggregateChain extends NodeVisitor {
    private final Visitor stage;
    private final List<FilterStack<?, ?>> filters = new ArrayList<FilterStack<?, ?>>();

    AggregateChain(Visitor stage) {
        this.stage = stage;
    }

    AggregateChain add(FilterStack<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean accept(Node node) {
        for (FilterStack<?, ?> filter : filters) {
            filter.push(node);
        }
        if (!node.accept(stage)) {
            for (Node child : node.getChildren()) {
                child.accept(this);
            }
        }
        // Pops run in reverse order of the pushes, so the last filter pushed is the first one
        // popped.
        for (int i = filters.size() - 1; i >= 0; i--) {
            filters.get(i).pop(node);
        }
        // Always false, so a parent walking its children never stops early because of this node.
        return false;
    }
}
