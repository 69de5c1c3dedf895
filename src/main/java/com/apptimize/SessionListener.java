package com.apptimize;

// Saves the attributes of a SessionTracker2.
class SessionListener implements SyncedStore.Listener {
    private final SessionTracker2 tracker;

    SessionListener(SessionTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void load(String value) {
    }

    @Override
    public String save() {
        return tracker.ruleStore.toJsonObject().toString();
    }
}
