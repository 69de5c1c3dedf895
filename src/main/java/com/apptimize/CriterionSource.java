/*
 * Subclasses supply getValue, and the base class holds the criterion's name, writes it to JSON,
 * answers false for version comparison by default and logs the name when a value is missing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// What a rule condition compares: a value looked up in the evaluation context.
abstract class CriterionSource {
    final String name;

    CriterionSource(String name) {
        this.name = name;
    }

    // Writes the criterion under the same (blank) key that RuleCondition.fromJson reads it from.
    void writeJson(JSONObject json) throws JSONException {
        json.put("", name);
    }

    // Whether the looked-up value is compared as a version string.
    boolean isVersion(EvalContext context) {
        return false;
    }

    abstract Object getValue(EvalContext context);

    void onValueMissing() {
        Logger.debug(RuleCondition.tag, name);
    }
}
