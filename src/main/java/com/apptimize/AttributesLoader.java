/*
 * Reads stored JSON back and replaces the whole attribute store; AttributesSaver is the half that
 * writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Loads the stored attributes of a SyncedAttributes.
class AttributesLoader implements SyncedStore.Listener {
    private final SyncedAttributes attributes;

    AttributesLoader(SyncedAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void load(String value) {
        // When nothing has been stored yet, the current store stays in place.
        if (value == null) {
            return;
        }
        try {
            attributes.attributeStore = AttributeStore.fromJsonObject(new JSONObject(value));
        } catch (JSONException e) {
            Logger.error(SyncedAttributes.TAG, SyncedAttributes.TAG, e);
        }
    }

    @Override
    public String save() {
        return null;
    }
}
