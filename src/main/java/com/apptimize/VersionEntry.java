/*
 * Immutable record parsed by fromJson. All three keys are required; a missing one makes the getter
 * throw JSONException and the whole record fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A result record in the older per-app-version form: {"id","variantId","experimentId"}.
class VersionEntry {
    final String id;
    final long variantId;
    final long experimentId;

    VersionEntry(String id, long variantId, long experimentId) {
        this.id = id;
        this.variantId = variantId;
        this.experimentId = experimentId;
    }

    static VersionEntry fromJson(JSONObject json) throws JSONException {
        return new VersionEntry(json.getString("id"), json.getLong("variantId"), json.getLong("experimentId"));
    }
}
