/*
 * Self-typed builder for ParticipationEvent: each setter stores its value and returns self(), so
 * calls chain in the subclass type, and build passes the whole builder to the event constructor.
 */
package com.apptimize;

public abstract class ParticipationRequestBuilder<T extends ParticipationRequestBuilder<T>> extends RequestBuilder<T, ParticipationEvent> {
    /**
     * Stays 0 unless setTimeMillis is called.
     */
    long timeMillis;
    TrackingRecord record;

    public ParticipationRequestBuilder(EventSource source) {
        super(source);
    }

    public T setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        return this.self();
    }

    public T setRecord(TrackingRecord record) {
        this.record = record;
        return this.self();
    }

    @Override
    public ParticipationEvent build() {
        return new ParticipationEvent(this);
    }
}
