package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps one StateEntry in memory and in the database, so that it is there again after a restart.
class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();

    private final DataSource source;
    private final ScopedTaskRunner context;
    private final String key;
    private StateEntry entry;

    StateHolder(DataSource source, ScopedTaskRunner context, boolean pending) {
        this.source = source;
        this.context = context;
        this.key = pending ? "pendingState" : "state";
        this.entry = read();
    }

    private StateEntry read() {
        DatabaseManager db = source.load();
        String json = db.readString(db.getWritableDatabase(), key);
        if (json == null) {
            return null;
        }
        try {
            return StateEntry.fromJson(new JSONObject(json), context);
        } catch (JSONException e) {
            Logger.warn(TAG, "", e);
            return null;
        }
    }

    synchronized StateEntry current() {
        return entry;
    }

    synchronized void set(StateEntry newEntry) {
        entry = newEntry;
        commit();
    }

    synchronized void reset() {
        set(null);
    }

    // Writes the entry in memory to the database.
    synchronized void commit() {
        DatabaseManager db = source.load();
        try {
            db.writeString(db.getWritableDatabase(), key, entry == null ? null : entry.getRawMap().toString());
        } catch (JSONException e) {
            Logger.warn(TAG, "", e);
        }
    }
}
