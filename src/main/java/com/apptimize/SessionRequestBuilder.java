package com.apptimize;

// Builds a SessionDurationTask: the record of an upload (server time, first and last uploaded sequence).
abstract class SessionRequestBuilder<T extends SessionRequestBuilder<T>> extends RequestBuilder<T, SessionDurationTask> {
    long sessionStart = -1;
    long sessionEnd = -1;
    long sessionDuration = -1;

    SessionRequestBuilder(EventSource source) {
        super(source);
    }

    T setFirstSequence(long sequence) {
        this.sessionStart = sequence;
        return self();
    }

    T setLastSequence(long sequence) {
        this.sessionEnd = sequence;
        return self();
    }

    T setServerTime(long serverTime) {
        this.sessionDuration = serverTime;
        return self();
    }

    @Override
    public SessionDurationTask build() {
        return new SessionDurationTask(this);
    }
}
