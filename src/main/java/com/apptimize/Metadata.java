/*
 * Parses the server's metadata JSON into tests, rules, triggers and named session rules, keeping
 * the original JSONObject as the payload along with the revision. Missing tests, triggers or
 * sessionRules give empty collections, but a missing or non-integer revision throws JSONException.
 * The collections are wrapped unmodifiable, so the getters expose read-only views. The object is
 * also the root of a Node tree whose children are the tests. From these it derives indexed rules,
 * every variant, per-variant JSON summaries and lookup by variant id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The experiment metadata that the server serves: {"revision":int,"tests":[...],"rules":[...],
// "triggers":[...],"sessionRules":{name:condition}}.
class Metadata extends StoredMetadata implements Node {
    private final JSONObject payload;
    private final int revision;
    private final List<TestConfig> tests;
    private final List<RuleCondition> rules;
    private final List<TriggerRule> triggers;
    private final Map<String, RuleCondition> sessionRules;

    private Metadata(JSONObject payload, int revision, List<TestConfig> tests, List<RuleCondition> rules,
                  List<TriggerRule> triggers, Map<String, RuleCondition> sessionRules) {
        this.payload = payload;
        this.revision = revision;
        // The lists are wrapped rather than copied; the ones built in fromJson are local there, so
        // nothing else holds them.
        this.tests = Collections.unmodifiableList(tests);
        this.rules = Collections.unmodifiableList(rules);
        this.triggers = Collections.unmodifiableList(triggers);
        this.sessionRules = Collections.unmodifiableMap(sessionRules);
    }

    static Metadata fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        List<TestConfig> tests = new ArrayList<TestConfig>();
        JSONArray testsJson = json.optJSONArray("tests");
        // Putting the null check in the loop condition lets a missing array skip the loop; an
        // element that is not an object throws JSONException.
        for (int i = 0; testsJson != null && i < testsJson.length(); i++) {
            tests.add(TestConfig.fromJson(testsJson.getJSONObject(i), context));
        }
        List<TriggerRule> triggers = new ArrayList<TriggerRule>();
        JSONArray triggersJson = json.optJSONArray("triggers");
        for (int i = 0; triggersJson != null && i < triggersJson.length(); i++) {
            triggers.add(TriggerRule.fromJson(triggersJson.getJSONObject(i), context));
        }
        Map<String, RuleCondition> sessionRules = new HashMap<String, RuleCondition>();
        JSONObject sessionJson = json.optJSONObject("sessionRules");
        if (sessionJson != null) {
            // Each key's value must be an object; a key with any other value aborts the whole
            // parse.
            for (Iterator<String> it = sessionJson.keys(); it.hasNext(); ) {
                String name = it.next();
                sessionRules.put(name, RuleCondition.fromJson(sessionJson.getJSONObject(name), context));
            }
        }
        // optJSONArray gives null for a missing rules key, and that null is handed to
        // PrimaryRuleSet.parseRules as it is.
        return new Metadata(json, json.getInt("revision"), tests,
                         PrimaryRuleSet.parseRules(json.optJSONArray("rules"), context), triggers, sessionRules);
    }

    @Override
    int getRevision() {
        return revision;
    }

    @Override
    JSONObject getPayload() {
        return payload;
    }

    List<RuleCondition> getRules() {
        return rules;
    }

    List<TriggerRule> getTriggers() {
        return triggers;
    }

    // The dashboard's pushed rules, each with its position, for SyncManager.sendEvents.
    List<IndexedRule> getIndexedRules() {
        List<IndexedRule> items = new ArrayList<IndexedRule>();
        for (int i = 0; i < rules.size(); i++) {
            // Each rule becomes its own IndexedRule, with a one-element condition list and its
            // position as index; the third rule gets index 2.
            items.add(new IndexedRule((long) i, Collections.singletonList(rules.get(i))));
        }
        return items;
    }

    // The named conditions whose outcome holds for a whole session.
    Map<String, RuleCondition> getSessionRules() {
        return sessionRules;
    }

    // Every variant of every test.
    List<Enrollment> getEnrollments() {
        List<Enrollment> all = new ArrayList<Enrollment>();
        for (TestConfig test : tests) {
            // Variants are gathered in test order and then variant order, and nothing removes
            // duplicates.
            all.addAll(test.getVariants());
        }
        return all;
    }

    // What an upload reports of this metadata: each variant's JSON.
    @Override
    List<JSONObject> getSummaries() {
        List<JSONObject> summaries = new ArrayList<JSONObject>();
        for (Enrollment enrollment : getEnrollments()) {
            try {
                // A variant whose JSON fails is logged and left out, so the result can be shorter
                // than getEnrollments.
                summaries.add(enrollment.toJson());
            } catch (JSONException e) {
                Logger.warn(ExperimentManager.LOG_TAG, "Could not summarize a variant", e);
            }
        }
        return summaries;
    }

    // The variant with the given id, or null.
    Enrollment getEnrollment(long variantId) {
        // A linear scan over a freshly built list; if ids repeat, the first variant with a
        // matching id wins.
        for (Enrollment enrollment : getEnrollments()) {
            if (enrollment.getId() == variantId) {
                return enrollment;
            }
        }
        return null;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // A new list is made on each call, so callers can change it without touching tests.
        return new ArrayList<Node>(tests);
    }
}
