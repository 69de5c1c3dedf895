/*
 * Base of the serialized analytics events. The constructor copies the common fields from a
 * RequestBuilder, toJson writes them under keys taken from a string table, and subclasses add
 * their own fields through writeFields. The static helpers read single fields back from stored
 * JSON. toSummaryJson writes only the kind label plus whatever writeExtra adds, which by default
 * are the same subclass fields.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
    private static final String TAG = BaseEvent.class.getSimpleName();

    public static boolean debugMode = false;

    public final String userId;
    public final EventSource type;
    public final long time;
    private final long sessionStart, sessionTime;
    private final long sequenceNumber, batchIndex;
    private final Map<String, Object> properties;

    /**
     * Every JSON key that this class reads or writes comes from this table by index. The table is
     * filled once at class load, and each entry is interned.
     */
    private static final String[] strings;

    // Strings are stored XOR-masked with a repeating five-value key
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        int[] key = {25, 1, 22, 35, 101};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            strings[i] = new String(chars).intern();
        }
    }

    public static long readStoredTime(JSONObject serialized) throws JSONException {
        return serialized.getLong(strings[2]);
    }

    static long readDuration(JSONObject serialized) throws JSONException {
        return serialized.getLong(strings[3]);
    }

    static Map<String, Object> readProperties(JSONObject serialized) {
        JSONObject propJson = serialized.optJSONObject(strings[13]);
        // Missing or non-object properties give a new empty map rather than null.
        return (propJson != null) ? JsonConverter.toStringObjectMap(propJson) : new HashMap<>();
    }

    public static String readNonEmptyString(JSONObject serialized) {
        String value = serialized.optString(strings[0]);
        // An empty string becomes null; any other result is returned as it is.
        if (value == null || value.length() != 0) {
            return value;
        }
        return null;
    }

    /**
     * Removes one key from each serialized object in place.
     */
    public static void stripField(List<JSONObject> serialized) {
        Iterator<JSONObject> iterator = serialized.iterator();
        while (iterator.hasNext()) {
            iterator.next().remove(strings[1]);
            if (debugMode) {
                return;
            }
        }
    }

    protected abstract void writeFields(JSONObject json) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[10], time);
        json.put(strings[7], sessionStart);
        json.put(strings[6], batchIndex);
        json.put(strings[9], sessionTime);
        json.put(strings[8], sequenceNumber);
        json.put(strings[5], new JSONObject(properties));
        json.put(strings[11], type.getLabel());
        // The user id is written only when it is non-null and non-empty, so readers must treat
        // that key as optional.
        if (userId != null && userId.length() > 0) json.put(strings[12], userId);

        // Subclass fields are written last, so a subclass that reuses a common key overwrites it.
        writeFields(json);

        return json;
    }

    public JSONObject toSummaryJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[4], type.getLabel());

        writeExtra(json);

        return json;
    }

    // Default implementation
    protected void writeExtra(JSONObject json) throws JSONException {
        writeFields(json);
    }

    /**
     * Every field comes from the builder at construction, and the event keeps no reference to the
     * builder.
     */
    protected BaseEvent(RequestBuilder<?, ?> spec) {
        this.type = spec.getKind();
        this.userId = spec.getUserId();
        this.time = spec.getTimestamp();
        this.sessionStart = spec.getSessionStart();
        this.batchIndex = spec.getEndTime();
        this.sessionTime = spec.getClockTime();
        this.sequenceNumber = spec.getSequence();
        // Copied and wrapped as unmodifiable, so later changes to the builder's map don't reach
        // the event.
        this.properties = Collections.unmodifiableMap(new HashMap<>(spec.getAttributes()));
    }
}
