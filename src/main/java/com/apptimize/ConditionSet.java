/*
 * A leaf node that pairs rule conditions with attribute outcomes. accept hands the node to the
 * visitor, and getChildren is always empty, so walks stop here and visitors read the conditions
 * and outcomes directly.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// A set of conditions and the attribute outcomes that apply when they hold.
class ConditionSet implements Node {
    private final List<RuleCondition> conditions;
    private final List<AttributeMap> outcomes;

    ConditionSet(List<RuleCondition> conditions, List<AttributeMap> outcomes) {
        // The conditions are wrapped read-only, while the outcomes are kept as passed in.
        this.conditions = Collections.unmodifiableList(conditions);
        this.outcomes = outcomes;
    }

    List<RuleCondition> getConditions() {
        return conditions;
    }

    List<AttributeMap> getOutcomes() {
        return outcomes;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
