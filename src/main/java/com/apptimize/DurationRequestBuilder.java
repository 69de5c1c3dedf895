/*
 * The setters store millisecond values without checking them and return self(), so a subclass
 * keeps its own type in a chain. build() hands the whole builder to DurationEvent, and a time that
 * was never set stays 0.
 */
package com.apptimize;

public abstract class DurationRequestBuilder<T extends DurationRequestBuilder<T>> extends RequestBuilder<T, DurationEvent> {
    long startMillis;
    long endMillis;

    public DurationRequestBuilder(EventSource source) {
        super(source);
    }

    public T setStartMillis(long startMs) {
        this.startMillis = startMs;
        return this.self();
    }

    public T setEndMillis(long endMs) {
        this.endMillis = endMs;
        return this.self();
    }

    @Override
    public DurationEvent build() {
        return new DurationEvent(this);
    }
}
