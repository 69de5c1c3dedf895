/*
 * Moves the manager's id lists to and from stored text. load parses {name: [id, ...]} into sets,
 * swaps them into the manager under its lock and notifies the listener when they changed. save
 * writes the current lists back in the same form.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads and saves ConfigManager's id lists as {listUrl: [id, ...]}.
class ConfigUpdateHandler implements SyncedStore.Listener {
    private final ConfigManager manager;

    ConfigUpdateHandler(ConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void load(String value) {
        if (value == null) {
            return;
        }
        // The map is built in full before the manager is touched, so a parse error part-way leaves
        // the old lists in place. Duplicate ids collapse: {"list1":["a","a","b"]} gives list1={a,
        // b}.
        Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
        try {
            JSONObject json = new JSONObject(value);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray ids = json.getJSONArray(name);
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < ids.length(); i++) {
                    set.add(ids.getString(i));
                }
                groups.put(name, set);
            }
        } catch (JSONException e) {
            Logger.warn(ConfigManager.TAG, value, e);
            return;
        }
        ConfigChangeListener listener;
        synchronized (manager) {
            // Equal content, in any order, means no update and no callback.
            if (groups.equals(manager.groups)) {
                return;
            }
            manager.groups = java.util.Collections.unmodifiableMap(groups);
            // The listener is read under the lock but called after it is released, so
            // onGroupsChanged can call back into the manager without the monitor held.
            listener = manager.listener;
        }
        if (listener != null) {
            listener.onGroupsChanged();
        }
    }

    @Override
    public String save() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>> group : manager.getGroups().entrySet()) {
                json.put(group.getKey(), new JSONArray(group.getValue()));
            }
        } catch (JSONException e) {
            // Any JSON error gives null instead of a partial string.
            return null;
        }
        return json.toString();
    }
}
