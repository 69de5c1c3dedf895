/*
 * Persists a synced object's state as strings in a database shared by the app's processes, one row
 * per topic. Listeners register under a topic. reload reads each topic's row once and gives it to
 * every listener of that topic. flush asks each listener for a value and writes the non-null ones.
 * Rows are keyed by the owner's class name plus the topic, and a SQLiteException is logged and
 * ends the rest of the pass.
 */
package com.apptimize;

import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Keeps the state of a synced object in a database shared by the app's processes: the listeners
// registered under a topic load the topic's stored value and give the value to store.
class SyncedStore {
    static final String TAG = SyncedStore.class.getSimpleName();
    static final String LOAD_KEY = "state";

    // Loads and saves one part of the owner's state.
    interface Listener {
        // Takes the stored value of the topic, null when none is stored.
        void load(String value);

        // The value to store for the topic, or null to leave the stored one.
        String save();
    }

    private final String name;
    private final DataSource dataSource;
    /**
     * LinkedHashMap keeps topics in registration order, so reload and flush visit them in the same
     * order every time.
     */
    private final Map<String, List<Listener>> listeners = new LinkedHashMap<String, List<Listener>>();

    SyncedStore(SyncedState owner, DataSource dataSource, ScopedTaskRunner runtime) {
        // The class name keys the rows. For example, com.apptimize.SyncedAttributes with topic
        // "state" gives "com.apptimize.SyncedAttributes/state", so two owners of the same class
        // share rows.
        this.name = owner.getClass().getName();
        this.dataSource = dataSource;
    }

    void register(String topic, Listener listener) {
        // The first listener for a topic creates its list and later ones append to it; the same
        // listener can be added twice.
        if (!listeners.containsKey(topic)) {
            listeners.put(topic, new ArrayList<Listener>());
        }
        listeners.get(topic).add(listener);
    }

    // Loads the owner's state from the database.
    void reload() {
        try {
            DatabaseManager db = dataSource.load();
            for (Map.Entry<String, List<Listener>> entry : listeners.entrySet()) {
                // Read once per topic, null when no row exists; every listener of the topic
                // receives the same value.
                String value = db.readString(db.getReadableDatabase(), name + "/" + entry.getKey());
                for (Listener listener : entry.getValue()) {
                    listener.load(value);
                }
            }
        } catch (SQLiteException e) {
            // Listeners not reached before the exception keep their previous state.
            Logger.error(TAG, name, e);
        }
    }

    // Writes the owner's state to the database.
    void flush() {
        try {
            DatabaseManager db = dataSource.load();
            for (Map.Entry<String, List<Listener>> entry : listeners.entrySet()) {
                for (Listener listener : entry.getValue()) {
                    String value = listener.save();
                    // Null keeps the stored row. When several listeners of one topic return
                    // values, each write replaces the previous one, so the last non-null value
                    // wins.
                    if (value != null) {
                        db.writeString(db.getWritableDatabase(), name + "/" + entry.getKey(), value);
                    }
                }
            }
        } catch (SQLiteException e) {
            Logger.error(TAG, name, e);
        }
    }
}
