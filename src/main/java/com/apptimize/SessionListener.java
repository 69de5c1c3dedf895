package com.apptimize;

// Saves the attributes of a SyncedAttributes.
class SessionListener implements SyncedStore.Listener {
    private final SyncedAttributes tracker;

    SessionListener(SyncedAttributes tracker) {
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
