/*
 * Wraps the given map without copying it, so later changes to that map show through.
 */
package com.apptimize;

import java.util.Map;

// Read access to the attributes that targeting rules test.
class AttributeProvider {
    private final Map<String, Object> attributes;

    AttributeProvider(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * True for a key that maps to null, whereas getAttribute returns null both for that key and
     * for an absent one.
     */
    boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    Object getAttribute(String key) {
        return attributes.get(key);
    }
}
