/*
 * Holds an ordered list of trie nodes, each keyed by an attribute map and carrying rules and child
 * nodes, with optional per-node weights. addRules builds the trie from each rule set's attribute
 * path and then prunes nodes not retained for the new generation. match descends one level: it
 * keeps the child nodes whose attribute matches the given state, weighs them by match count plus
 * the parent's weight, and sorts them by specificity; the getters read rules in that order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of rule trie nodes, with optional accumulated match weights.
 */
public class MatchList {
    public static boolean flag = false;
    private MatchList(List<MatchNode> list, Map<MatchNode, Integer> weights) {
        this.items = list;
        this.weights = weights;
        this.generation = 0;
    }

    private MatchList(List<MatchNode> list) {
        this(list, null);
    }

    public static MatchList create() {
        return new MatchList(new ArrayList<MatchNode>());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Integer getFirstGeneration() {
        if (isEmpty()) {
            return null;
        }
        return items.get(0).generation;
    }

    /**
     * Concatenates the rules of the nodes in list order, so after match the rules come out in
     * specificity order; while flag is set, only the first node's rules are taken.
     */
    public List<Rule> getAll() {
        boolean flag = MatchList.flag;
        List<Rule> resultRules = new ArrayList<Rule>();
        for (MatchNode node : items) {
            resultRules.addAll(node.rules);
            if (flag) {
                break;
            }
        }
        return resultRules;
    }

    /**
     * Keeps the rules from getAll that are instances of the given type, in order; while flag is
     * set, only the first rule is examined.
     */
    private <T extends Rule> List<T> filterByType(Class<T> type) {
        boolean flag = MatchList.flag;
        List<T> list = new ArrayList<T>();
        for (Rule rule : getAll()) {
            if (type.isInstance(rule)) {
                list.add(type.cast(rule));
            }
            if (flag) {
                break;
            }
        }
        return list;
    }

    public List<PropertyRule> getPropertyRules() {
        return filterByType(PropertyRule.class);
    }

    public List<ActionRule> getActionRules() {
        return filterByType(ActionRule.class);
    }

    /** The participation entries of the matched rules. */
    public List<TrackingEntry> getTrackingEntries() {
        return filterByType(TrackingEntry.class);
    }

    /** The generation of the rules last added. */
    public Integer getVersion() {
        // Lists made by filter or flatten start at generation 0 and never add rules, so they
        // report 0.
        return generation;
    }

    /**
     * Inserts the rules under the attribute path, starting at the given depth.
     */
    final void insert(List<AttributeMap> attributes, List<Rule> rules, int depth, int generation) {
        // Precondition: depth is below attributes.size(). If a node with an equal attribute
        // exists, the rest of the path goes under it; otherwise a new node is built for the
        // remaining attributes. For example, path [A, B, C] at depth 0 with no A node adds one
        // node for A holding [B, C].
        boolean flag = MatchList.flag;
        AttributeMap attribute = attributes.get(depth);
        for (MatchNode node : items) {
            if (node.attribute.equals(
                    attribute)) {
                node.insert(attributes, rules, depth + 1, generation);
                return;
            }
            if (flag) {
                break;
            }
        }
        items.add(MatchNode.create(
                attributes.subList(depth + 1, attributes.size()),
                rules, attribute, generation));
    }

    private void insertFrom(List<AttributeMap> attributes, List<Rule> rules, int generation) {
        insert(attributes, rules, 0, generation);
    }

    /**
     * Replaces the list with only the nodes whose own retainMatching reports true for the
     * generation, and reports whether any were kept.
     */
    boolean retainMatching(int generation) {
        boolean anyRetained = false;
        boolean flag = MatchList.flag;
        List<MatchNode> matching = new ArrayList<MatchNode>();
        for (MatchNode child : items) {
            if (child.retainMatching(generation)) {
                matching.add(child);
                anyRetained = true;
            }
            if (flag) {
                break;
            }
        }
        items = matching;
        return anyRetained;
    }

    /**
     * Adds the rule sets as a new generation.
     */
    public void addRules(List<RuleSet> ruleSets) {
        boolean flag = MatchList.flag;
        // The generation is bumped before inserting, so the rule sets added in this call share the
        // new number that retainMatching then prunes against.
        generation++;
        for (RuleSet ruleSet : ruleSets) {
            insertFrom(ruleSet.attributes, ruleSet.rules, generation);
            if (flag) {
                break;
            }
        }
        retainMatching(generation);
        if (BaseTask.debugFlag) {
            MatchList.flag = !flag;
        }
    }

    /**
     * Filters rules
     */
    public MatchList filter(AttributeMap attributes, final BindingContext context) {
        boolean flag = MatchList.flag;
        List<MatchNode> filtered = new ArrayList<MatchNode>();
        Map<MatchNode, Integer> filteredWeights = new HashMap<MatchNode, Integer>();
        if (!items.isEmpty()) {
            for (MatchNode child : items) {
                int base = 0;
                // Lists from create carry no weights, so their nodes start at 0; otherwise a node
                // starts from the weight stored for it.
                if (weights != null) {
                    base = weights.get(child);
                }
                int matchDepth = child.attribute.countMatching(attributes, context);
                // A non-negative count means the attribute matched. For example, a base of 2 with
                // a count of 3 gives a weight of 5.
                if (matchDepth >= 0) {
                    filtered.add(child);
                    filteredWeights.put(child, base + matchDepth);
                }
                if (flag) {
                    break;
                }
            }
            Collections.sort(filtered, new SpecificityComparator(this, filteredWeights));
        }
        return new MatchList(filtered, filteredWeights);
    }

    private MatchList flatten() {
        boolean flag = MatchList.flag;
        List<MatchNode> flattened = new ArrayList<MatchNode>();
        Map<MatchNode, Integer> flattenedWeights = new HashMap<MatchNode, Integer>();
        if (!items.isEmpty()) {
            for (MatchNode node : items) {
                for (MatchNode child : node.children.items) {
                    flattened.add(child);
                    // Each child inherits its parent's weight, or 0 when this list has no weights;
                    // filter later adds the child's own match count.
                    flattenedWeights.put(child, weights == null ? 0 : weights.get(node));
                    if (flag) {
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
        }
        return new MatchList(flattened, flattenedWeights);
    }

    /**
     * Returns matched rules (sorted) for an app state from a set of rules
     */
    public MatchList match(AttributeMap attributes, BindingContext context) {
        // Each call goes one trie level deeper, so calling match on a result narrows to the next
        // attribute in the paths.
        return flatten().filter(attributes, context);
    }

    private List<MatchNode> items;
    private Map<MatchNode, Integer> weights;
    private int generation;
}
