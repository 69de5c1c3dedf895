/*
 * Holds a read-only map of string keys to booleans, built from a JSONObject or written back to
 * one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlagMap {
    private Map<String, Boolean> flags;

    public static FlagMap fromJson(JSONObject map) {
        return new FlagMap(JsonConverter.toTypedMap(map, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(flags);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public FlagMap() {
        flags = Collections.emptyMap();
    }

    /**
     * Copies the given map before wrapping it read-only, so later changes to the caller's map are
     * not seen; a null map throws NullPointerException.
     */
    public FlagMap(Map<String, Boolean> flags) {
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
    }
}
