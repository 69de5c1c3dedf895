package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Loads the stored attributes of a SessionTracker2.
class RuleListener implements SyncedStore.Listener {
    private final SessionTracker2 tracker;

    RuleListener(SessionTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void load(String value) {
        if (value == null) {
            return;
        }
        try {
            tracker.ruleStore = AttributeStore.fromJsonObject(new JSONObject(value));
        } catch (JSONException e) {
            Logger.error(SessionTracker2.TAG, SessionTracker2.TAG, e);
        }
    }

    @Override
    public String save() {
        return null;
    }
}
