/*
 * The fluent setters return self() so calls chain. build() reads the fields as they are at that
 * moment, so set them first; each build makes a new event.
 */
package com.apptimize;

// Builds an UploadSummaryEvent: the record of an upload (server time, first and last uploaded sequence).
abstract class UploadSummaryRequestBuilder<T extends UploadSummaryRequestBuilder<T>> extends RequestBuilder<T, UploadSummaryEvent> {
    /**
     * -1 marks a value that was never set; it reaches the event unchanged.
     */
    long firstSequence = -1;
    long lastSequence = -1;
    long serverTime = -1;

    UploadSummaryRequestBuilder(EventSource source) {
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
    public UploadSummaryEvent build() {
        return new UploadSummaryEvent(this);
    }
}
