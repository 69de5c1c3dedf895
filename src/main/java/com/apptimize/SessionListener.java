package com.apptimize;

// Saves the attributes of a SyncedAttributes.
class SessionListener implements SyncedStore.Listener {
    private final SyncedAttributes attributes;

    SessionListener(SyncedAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void load(String value) {
    }

    @Override
    public String save() {
        return attributes.attributeStore.toJsonObject().toString();
    }
}
