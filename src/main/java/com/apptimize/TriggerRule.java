/*
 * Immutable holder for one metadata trigger, built by fromJson and read through its getters; the
 * callers do the matching.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A trigger of the metadata: {"filters":[...],"outcomes":[...],"value":{...}}; its value applies when
// one filter matches, or when all outcomes match and the metadata's own rules hold.
class TriggerRule {
    private final List<RuleCondition> filters;
    private final List<RuleCondition> outcomes;
    private final TriggerValue value;

    TriggerRule(List<RuleCondition> filters, List<RuleCondition> outcomes, TriggerValue value) {
        this.filters = filters;
        this.outcomes = outcomes;
        this.value = value;
    }

    static TriggerRule fromJson(JSONObject json, ScopedTaskRunner runtime) throws JSONException {
        // Filters and outcomes are optional arrays parsed by PrimaryRuleSet.parseRules with the
        // runtime. A missing or non-object "value" makes getJSONObject throw JSONException, so the
        // whole rule fails to parse.
        return new TriggerRule(PrimaryRuleSet.parseRules(json.optJSONArray("filters"), runtime),
                               PrimaryRuleSet.parseRules(json.optJSONArray("outcomes"), runtime),
                               new TriggerValue(json.getJSONObject("value")));
    }

    List<RuleCondition> getFilters() {
        return filters;
    }

    List<RuleCondition> getOutcomes() {
        return outcomes;
    }

    TriggerValue getValue() {
        return value;
    }
}
