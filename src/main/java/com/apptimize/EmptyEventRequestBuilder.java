/*
 * Adds no fields: build() hands the builder to a new EmptyEvent, and subclasses supply self().
 */
package com.apptimize;

public abstract class EmptyEventRequestBuilder<T extends EmptyEventRequestBuilder<T>> extends RequestBuilder<T, EmptyEvent> {
    public EmptyEventRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    public EmptyEvent build() {
        return new EmptyEvent(this);
    }
}
