package com.apptimize;

class StringBuilderRequest extends SessionRequestBuilder<StringBuilderRequest> {
    protected StringBuilderRequest(EventSource source) {
        super(source);
    }

    @Override
    protected StringBuilderRequest self() {
        return this;
    }
}
