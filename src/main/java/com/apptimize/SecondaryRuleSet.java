package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A node's override rules (key "overrideRules"): any one that matches lets the node through.
class SecondaryRuleSet {
    static final String KEY = "overrideRules";
    private final List<RuleCondition> rules;

    SecondaryRuleSet(List<RuleCondition> rules) {
        this.rules = Collections.unmodifiableList(rules);
    }

    static SecondaryRuleSet fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        return new SecondaryRuleSet(PrimaryRuleSet.parseRules(json.optJSONArray(KEY), context));
    }

    void writeTo(JSONObject json) throws JSONException {
        if (!rules.isEmpty()) {
            json.put(KEY, RuleCondition.listToJson(rules));
        }
    }

    List<RuleCondition> getRules() {
        return rules;
    }
}
