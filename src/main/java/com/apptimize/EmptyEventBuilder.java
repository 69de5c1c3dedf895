/*
 * The concrete empty-event builder, whose self() returns this for chained calls.
 */
package com.apptimize;

public class EmptyEventBuilder extends EmptyEventRequestBuilder<EmptyEventBuilder> {
    protected EmptyEventBuilder(EventSource source) {
        super(source);
    }

    @Override
    public EmptyEventBuilder self() {
        return this;
    }
}
