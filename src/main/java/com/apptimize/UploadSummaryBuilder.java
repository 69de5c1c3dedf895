/*
 * Concrete builder whose self() returns this, so the inherited setters chain with this type.
 */
package com.apptimize;

class UploadSummaryBuilder extends UploadSummaryRequestBuilder<UploadSummaryBuilder> {
    protected UploadSummaryBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected UploadSummaryBuilder self() {
        return this;
    }
}
