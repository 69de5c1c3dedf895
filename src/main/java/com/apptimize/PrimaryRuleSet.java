/*
 * Parses a node's "rules" array into RuleConditions, keeps them as an unmodifiable list, and
 * writes them back under the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A node's targeting rules (key "rules"): the node is targeted when all of them match.
class PrimaryRuleSet {
    static final String KEY = "rules";
    private final List<RuleCondition> rules;

    PrimaryRuleSet(List<RuleCondition> rules) {
        // The caller's list is wrapped, not copied, so later changes to it show through, while the
        // list returned by getRules cannot be modified.
        this.rules = Collections.unmodifiableList(rules);
    }

    static PrimaryRuleSet fromJson(JSONObject json, ScopedTaskRunner runtime) throws JSONException {
        // optJSONArray returns null for a missing key, and parseRules turns that null into an
        // empty list.
        return new PrimaryRuleSet(parseRules(json.optJSONArray(KEY), runtime));
    }

    static List<RuleCondition> parseRules(JSONArray array, ScopedTaskRunner runtime) throws JSONException {
        List<RuleCondition> rules = new ArrayList<RuleCondition>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole parse.
                rules.add(RuleCondition.fromJson(array.getJSONObject(i), runtime));
            }
        }
        return rules;
    }

    void writeTo(JSONObject json) throws JSONException {
        // An empty rule set writes nothing, so a node parsed without "rules" is written back
        // without that key.
        if (!rules.isEmpty()) {
            json.put(KEY, RuleCondition.listToJson(rules));
        }
    }

    List<RuleCondition> getRules() {
        return rules;
    }
}
