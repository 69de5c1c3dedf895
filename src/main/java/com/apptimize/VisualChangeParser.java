/*
 * Turns a JSON array of visual changes into RuleSet objects, one per array entry, each pairing the
 * parsed view path with its rules in array order. parse walks the entries and hands each rule
 * object to parseRule, which picks the rule kind by the first of three keys it finds. A missing
 * "path" or "rules" key, a non-object entry, or a rule with none of the three keys raises
 * JSONException, so one bad change ends the whole parse with no partial result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads visual changes: [{"path": [descriptor...], "rules": [{"property","value"} | {"participation","id"} | {"goal"}]}].
 * A participation rule names the view event type and the variant id (ExperimentManager.enrollById); a goal rule
 * names the counter that a match increments (ExperimentManager.incrementCounter).
 */
class VisualChangeParser {
    static final String PATH = "path";
    static final String RULES = "rules";
    static final String PROPERTY = "property";
    static final String VALUE = "value";
    static final String GOAL = "goal";
    static final String VARIANT_ID = "id";
    static final String PARTICIPATION = "participation";

    static List<RuleSet> parse(JSONArray changes) throws JSONException {
        List<RuleSet> result = new ArrayList<RuleSet>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            List<AttributeMap> path = AttributeMap.fromJsonArray(change.getJSONArray(PATH));
            JSONArray ruleArray = change.getJSONArray(RULES);
            List<Rule> rules = new ArrayList<Rule>();
            for (int j = 0; j < ruleArray.length(); j++) {
                rules.add(parseRule(ruleArray.getJSONObject(j)));
            }
            result.add(new RuleSet(path, rules));
        }
        return result;
    }

    /**
     * The checks run in a fixed order, so an object that holds both "property" and "participation"
     * becomes a PropertyRule. JSONObject.NULL is turned into Java null, so a rule whose "value" is
     * JSON null carries a plain null; a missing "value" key throws instead.
     */
    private static Rule parseRule(JSONObject json) throws JSONException {
        if (json.has(PROPERTY)) {
            Object value = json.get(VALUE);
            return new PropertyRule(json.getString(PROPERTY), value == JSONObject.NULL ? null : value);
        }
        if (json.has(PARTICIPATION)) {
            return new ActionRule(json.getString(PARTICIPATION), json.getLong(VARIANT_ID));
        }
        if (json.has(GOAL)) {
            return new TrackingEntry(json.getString(GOAL));
        }
        // The whole offending rule object becomes the exception message, so the failing entry can
        // be seen in the error.
        throw new JSONException(json.toString());
    }
}
