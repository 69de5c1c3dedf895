package com.apptimize;

// Builds a SessionDurationTask: the record of an upload (server time, first and last uploaded sequence).
abstract class SessionRequestBuilder<T extends SessionRequestBuilder<T>> extends RequestBuilder<T, SessionDurationTask> {
    long firstSequence = -1;
    long lastSequence = -1;
    long serverTime = -1;

    SessionRequestBuilder(EventSource source) {
        super(source);
    }

    T setFirstSequence(long sequence) {
        this.firstSequence = sequence;
        return self();
    }

    T setLastSequence(long sequence) {
        this.lastSequence = sequence;
        return self();
    }

    T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    @Override
    public SessionDurationTask build() {
        return new SessionDurationTask(this);
    }
}
