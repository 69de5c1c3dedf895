/*
 * Wraps a string-keyed map converted from JSON by JsonConverter and converts it back in toJson;
 * the map given to the constructor is kept as it is.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Free-form metadata that a test carries along.
class MetadataMap {
    private final Map<String, Object> values;

    MetadataMap(Map<String, Object> values) {
        this.values = values;
    }

    static MetadataMap fromJson(JSONObject json) {
        return new MetadataMap(JsonConverter.toStringObjectMap(json));
    }

    JSONObject toJson() throws JSONException {
        return JsonConverter.toJsonObject(values);
    }
}
