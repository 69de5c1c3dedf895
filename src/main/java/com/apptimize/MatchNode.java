/*
 * Each node stores one AttributeMap, the rules whose path ends at it, and its children in a
 * MatchList. A generation number marks which build of the trie last touched a node. insert resets
 * a node's rules the first time the node is reached in a new generation, so a rebuild with a new
 * number replaces old rules instead of adding to them. retainMatching then prunes the children
 * that were not touched in that generation.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** A node of the rule trie: one path descriptor, the rules whose path ends here, and the deeper nodes. */
class MatchNode {
    final AttributeMap attribute;
    List<Rule> rules = new ArrayList<Rule>();
    final MatchList children = MatchList.create();
    int generation;

    private MatchNode(AttributeMap attribute, int generation) {
        this.attribute = attribute;
        this.generation = generation;
    }

    static MatchNode create(List<AttributeMap> rest, List<Rule> rules, AttributeMap attribute, int generation) {
        MatchNode node = new MatchNode(attribute, generation);
        // Inserting from depth 0: an empty rest puts the rules on this node itself.
        node.insert(rest, rules, 0, generation);
        return node;
    }

    /** Adds the rules under the path from the given depth; the first touch in a new generation drops the old rules. */
    void insert(List<AttributeMap> attributes, List<Rule> newRules, int depth, int generation) {
        if (this.generation != generation) {
            this.generation = generation;
            // A fresh list is made instead of clearing the old one, so anyone still holding the
            // old list is not changed.
            rules = new ArrayList<Rule>();
        }
        if (depth >= attributes.size()) {
            // For a path of length 2, depths 0 and 1 pass down to children, and depth 2 stores the
            // rules on the node it reaches.
            rules.addAll(newRules);
        } else {
            // Passing the same generation down lets each node on the path reset itself on first
            // touch.
            children.insert(attributes, newRules, depth, generation);
        }
    }

    /** Drops the deeper nodes of older generations; true if this node belongs to the given one. */
    boolean retainMatching(int generation) {
        // Children are pruned before this node's own generation is checked, so the subtree is
        // cleaned even when the parent is about to drop this node.
        children.retainMatching(generation);
        return this.generation == generation;
    }
}
