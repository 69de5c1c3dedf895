/*
 * Holds the one int that an IntValueEvent carries; value stays 0 if setValue is never called, and
 * build passes the builder to the event's constructor.
 */
package com.apptimize;

public abstract class IntValueRequestBuilder<T extends IntValueRequestBuilder<T>> extends RequestBuilder<T, IntValueEvent> {
    int value;

    public IntValueRequestBuilder(EventSource source) {
        super(source);
    }

    public T setValue(int value) {
        this.value = value;
        return this.self();
    }

    @Override
    public IntValueEvent build() {
        return new IntValueEvent(this);
    }
}
