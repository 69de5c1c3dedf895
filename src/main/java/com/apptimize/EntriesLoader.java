/*
 * save writes the log's entries as one JSON array string and load parses such a string back; a
 * null value or unparseable text leaves the log as it was, the latter with an error logged.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

// Loads and saves the entries of a SyncedEventLog as a JSON array.
class EntriesLoader implements SyncedStore.Listener {
    private final SyncedEventLog log;

    EntriesLoader(SyncedEventLog log) {
        this.log = log;
    }

    @Override
    public void load(String value) {
        if (value == null) {
            return;
        }
        try {
            log.setEntriesFromJson(new JSONArray(value));
        } catch (JSONException e) {
            Logger.error(SyncedStore.TAG, SyncedEventLog.class.getSimpleName(), e);
        }
    }

    @Override
    public String save() {
        return log.toJsonArray().toString();
    }
}
