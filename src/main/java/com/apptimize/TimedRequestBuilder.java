package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>> extends RequestBuilder<T, TimedEvent> {
    private long timeMillis;
    private TrackingRecord record;

    public TimedRequestBuilder(EventSource source) {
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
    public TimedEvent build() {
        return new TimedEvent(this);
    }
}
