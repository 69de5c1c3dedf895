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
    private final String urlHash;
    private final String etag;
    private final Long version;
    private final StoredMetadata metadata;
    private final Set<Long> forcedIds;
    private final String name;
    private final boolean current;

    StateEntry(String deviceId, String urlHash, String etag, Long version, StoredMetadata metadata, Set<Long> forcedIds,
               String name, boolean current) {
        this.deviceId = deviceId;
        this.urlHash = urlHash;
        this.etag = etag;
        this.version = version;
        this.metadata = metadata;
        this.forcedIds = forcedIds == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(forcedIds));
        this.name = name;
        this.current = current;
    }

    static StateEntry fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        JSONArray idsJson = json.optJSONArray("forcedIds");
        for (int i = 0; idsJson != null && i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        JSONObject metadataJson = json.optJSONObject("event");
        return new StateEntry(json.optString("deviceId", null), json.optString("urlHash", null),
                              json.optString("etag", null), json.has("version") ? json.getLong("version") : null,
                              metadataJson == null ? null : Metadata.fromJson(metadataJson, context), ids,
                              json.optString("name", null), json.optBoolean("current"));
    }

    JSONObject getRawMap() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("urlHash", urlHash);
        json.put("etag", etag);
        json.put("version", version);
        json.put("event", metadata == null ? null : metadata.getPayload());
        json.put("forcedIds", new JSONArray(forcedIds));
        json.put("name", name);
        json.put("current", current);
        return json;
    }

    // The same entry with other forced variant ids.
    StateEntry withForcedIds(Set<Long> newIds) {
        return new StateEntry(deviceId, urlHash, etag, version, metadata, newIds, name, current);
    }

    StoredMetadata getMetadata() {
        return metadata;
    }

    // Hash of the URL the metadata came from.
    String getUrlHash() {
        return urlHash;
    }

    // The ETag of the metadata response.
    String getEtag() {
        return etag;
    }

    Long getVersion() {
        return version;
    }

    Set<Long> getForcedIds() {
        return forcedIds;
    }

    String getName() {
        return name;
    }
}
