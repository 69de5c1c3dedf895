/*
 * Turns the current attribute store into JSON text when saving; load ignores its input, since
 * AttributesLoader does the reading.
 */
package com.apptimize;

// Saves the attributes of a SyncedAttributes.
class AttributesSaver implements SyncedStore.Listener {
    private final SyncedAttributes attributes;

    AttributesSaver(SyncedAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void load(String value) {
    }

    @Override
    public String save() {
        // attributeStore must be non-null when save runs.
        return attributes.attributeStore.toJsonObject().toString();
    }
}
