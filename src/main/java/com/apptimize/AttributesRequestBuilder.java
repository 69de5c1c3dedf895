/*
 * The self type T lets setLabel and setDetails return the concrete builder so calls chain. build
 * hands the whole builder to NamedAttributesEvent, which reads the label and details from it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Builds a NamedAttributesEvent: a named event with properties.
abstract class AttributesRequestBuilder<T extends AttributesRequestBuilder<T>> extends RequestBuilder<T, NamedAttributesEvent> {
    String label;
    Map<String, Object> attributes = new HashMap<String, Object>();

    AttributesRequestBuilder(EventSource source) {
        super(source);
    }

    T setLabel(String label) {
        this.label = label;
        return self();
    }

    T setDetails(Map<String, Object> attributes) {
        // Replaces the default empty map with the caller's map; no copy is made here.
        this.attributes = attributes;
        return self();
    }

    @Override
    public NamedAttributesEvent build() {
        return new NamedAttributesEvent(this);
    }
}
