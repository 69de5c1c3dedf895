/*
 * Holds a key, a TrackedEventKind and a details map for a KeyedAttributesEvent. The setters are
 * package-private and return self() for chaining, and build passes this builder to the event.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Builds a KeyedAttributesEvent: a tracked event with its kind and details.
abstract class KeyedRequestBuilder<T extends KeyedRequestBuilder<T>> extends RequestBuilder<T, KeyedAttributesEvent> {
    String key;
    TrackedEventKind kind;
    Map<String, Object> attributes = new HashMap<String, Object>();

    KeyedRequestBuilder(EventSource source) {
        super(source);
    }

    T setKey(String key) {
        this.key = key;
        return self();
    }

    T setKind(TrackedEventKind kind) {
        this.kind = kind;
        return self();
    }

    T setDetails(Map<String, Object> attributes) {
        // The caller's map replaces the default empty one and is not copied here.
        this.attributes = attributes;
        return self();
    }

    @Override
    public KeyedAttributesEvent build() {
        return new KeyedAttributesEvent(this);
    }
}
