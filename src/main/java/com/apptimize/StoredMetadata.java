package com.apptimize;

import org.json.JSONObject;

// A stored piece of experiment metadata, with its revision and the JSON it came from.
abstract class StoredMetadata {
    abstract int getRevision();

    abstract JSONObject getPayload();

    // What an upload reports of this metadata; none by default.
    java.util.List<JSONObject> getSummaries() {
        return java.util.Collections.emptyList();
    }
}
