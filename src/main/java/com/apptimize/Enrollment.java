/*
 * Carries one variant's ids and names between JSON and the manager. As a Node it is a leaf that
 * hands itself to a Visitor; as an Evaluable its rule lists are always empty, so evaluation finds
 * nothing of its own to test.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// One variant of a test: {"variantId","experimentId","experimentName","variantName"}. It has no rules of its
// own; it is Evaluable so that the send policy can decide it (forced variants).
class Enrollment implements Node, Evaluable {
    private final long id;
    private final long experimentId;
    private final String experimentName;
    private final String variantName;

    Enrollment(long id, long experimentId, String experimentName, String variantName) {
        this.id = id;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.variantName = variantName;
    }

    static Enrollment fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        // getLong throws JSONException when either id is missing or not numeric, which fails the
        // whole parse; optString with a null fallback keeps absent names null.
        return new Enrollment(json.getLong("variantId"), json.getLong("experimentId"),
                              json.optString("experimentName", null), json.optString("variantName", null));
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value drops the key, so a null name is left out and fromJson
        // reads it back as null.
        return new JSONObject().put("variantId", id).put("experimentId", experimentId)
            .put("experimentName", experimentName).put("variantName", variantName);
    }

    // The variant id.
    long getId() {
        return id;
    }

    long getExperimentId() {
        return experimentId;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getVariantName() {
        return variantName;
    }

    // The cohort, test and version ids and the enrollment time are not in the variant's metadata: -1 / null (unknown).
    int getCohortId() {
        return -1;
    }

    long getTestId() {
        return -1L;
    }

    long getVersionId() {
        return -1L;
    }

    Long getEnrolledTime() {
        return null;
    }

    @Override
    public List<RuleCondition> getPrimaryRules() {
        return Collections.emptyList();
    }

    @Override
    public List<RuleCondition> getSecondaryRules() {
        return Collections.emptyList();
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Compile-time overload selection calls visit(Enrollment), and the visitor's boolean is
        // returned as is.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
