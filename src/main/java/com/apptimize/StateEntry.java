package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The metadata in force and where it came from: {"deviceId","urlHash","etag","version","event",
// "forcedIds":[...],"name","current"}.
class StateEntry {
    private final String deviceId;
    private final String key;
    private final String value;
    private final Long version;
    private final StoredMetadata event;
    private final Set<Long> ids;
    private final String name;
    private final boolean current;

    StateEntry(String deviceId, String key, String value, Long version, StoredMetadata event, Set<Long> ids,
               String name, boolean current) {
        this.deviceId = deviceId;
        this.key = key;
        this.value = value;
        this.version = version;
        this.event = event;
        this.ids = ids == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(ids));
        this.name = name;
        this.current = current;
    }

    static StateEntry fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        JSONArray idsJson = json.optJSONArray("forcedIds");
        for (int i = 0; idsJson != null && i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        JSONObject eventJson = json.optJSONObject("event");
        return new StateEntry(json.optString("deviceId", null), json.optString("urlHash", null),
                              json.optString("etag", null), json.has("version") ? json.getLong("version") : null,
                              eventJson == null ? null : Metadata.fromJson(eventJson, context), ids,
                              json.optString("name", null), json.optBoolean("current"));
    }

    JSONObject getRawMap() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("urlHash", key);
        json.put("etag", value);
        json.put("version", version);
        json.put("event", event == null ? null : event.getPayload());
        json.put("forcedIds", new JSONArray(ids));
        json.put("name", name);
        json.put("current", current);
        return json;
    }

    // The same entry with other forced variant ids.
    StateEntry withIds(Set<Long> newIds) {
        return new StateEntry(deviceId, key, value, version, event, newIds, name, current);
    }

    StoredMetadata getEvent() {
        return event;
    }

    // Hash of the URL the metadata came from.
    String getKey() {
        return key;
    }

    // The ETag of the metadata response.
    String getValue() {
        return value;
    }

    Long getVersion() {
        return version;
    }

    Set<Long> getIds() {
        return ids;
    }

    String getName() {
        return name;
    }
}
