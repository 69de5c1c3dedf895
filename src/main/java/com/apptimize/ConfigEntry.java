/*
 * Records one enrollment: a variant id and an experiment id, with the time of enrollment. It
 * converts to and from JSON using the same three keys, so toJson output reads back through
 * fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The result record of one enrolled variant: {"variantId","experimentId","enrolledAt"}.
class ConfigEntry {
    final Details details;
    final long enrolledAt;

    ConfigEntry(Details details, long enrolledAt) {
        this.details = details;
        this.enrolledAt = enrolledAt;
    }

    static ConfigEntry fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        // Both ids are required and throw JSONException if missing; a missing enrolledAt reads as
        // 0.
        return new ConfigEntry(new Details(json.getLong("variantId"), json.getLong("experimentId")),
                               json.optLong("enrolledAt"));
    }

    // A new record for a variant enrolled now.
    static ConfigEntry create(Enrollment enrollment) {
        // Stamped with the wall-clock time in milliseconds at creation.
        return new ConfigEntry(new Details(enrollment.getId(), enrollment.getExperimentId()),
                               System.currentTimeMillis());
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("variantId", details.getVariantId())
            .put("experimentId", details.getExperimentId()).put("enrolledAt", enrolledAt);
    }

    // Which variant of which test the record is for.
    static class Details {
        private final long variantId;
        private final long experimentId;

        Details(long variantId, long experimentId) {
            this.variantId = variantId;
            this.experimentId = experimentId;
        }

        /**
         * Returns the id autoboxed as a Long although it is stored as a long, so the result is
         * never null.
         */
        Long getVariantId() {
            return variantId;
        }

        long getExperimentId() {
            return experimentId;
        }
    }
}
