/*
 * A fixed triple of experiment, variant and cohort ids that can be serialized or written as JSON,
 * with one numeric field per id.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// Which variant (and cohort) of an experiment an event counts for; -1 marks an unknown id.
class TrackingRecord implements Serializable {
    /**
     * Fixed, so serialized records stay readable as long as the fields keep their names and types.
     */
    private static final long serialVersionUID = 0L;

    private final long experimentId;
    private final long variantId;
    private final long cohortId;

    TrackingRecord(long experimentId, long variantId, long cohortId) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.cohortId = cohortId;
    }

    long getExperimentId() {
        return experimentId;
    }

    long getVariantId() {
        return variantId;
    }

    long getCohortId() {
        return cohortId;
    }

    /**
     * A new object on each call with the keys experimentId, variantId and cohortId; an unknown id
     * is written as -1 like any other value.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("experimentId", experimentId);
        json.put("variantId", variantId);
        json.put("cohortId", cohortId);
        return json;
    }
}
