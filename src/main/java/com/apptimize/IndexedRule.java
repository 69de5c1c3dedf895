/*
 * Pairs a rule's position with its list of conditions and folds their three-valued results into
 * one.
 */
package com.apptimize;

import java.util.List;

/**
 * One indexed item of a rule pushed by the dashboard: the conditions to evaluate on this device.
 */
class IndexedRule {
    private final Long index;
    private final List<RuleCondition> conditions;

    IndexedRule(Long index, List<RuleCondition> conditions) {
        this.index = index;
        this.conditions = conditions;
    }

    Long getIndex() {
        return index;
    }

    // True if every condition holds, false if one fails, null if one cannot be decided.
    Boolean evaluate(EvalContext context) {
        // Starts at true, so an empty condition list evaluates to true.
        Boolean result = Boolean.TRUE;
        for (RuleCondition condition : conditions) {
            Boolean match = condition.evaluate(context);
            if (match == null) {
                // An undecided condition doesn't end the loop, so a later false still wins: [null,
                // false] gives false, while [null, true] gives null.
                result = null;
            } else if (!match) {
                return Boolean.FALSE;
            }
        }
        return result;
    }
}
