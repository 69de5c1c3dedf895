package com.apptimize;

public abstract class TypedRequestBuilder<T extends TypedRequestBuilder<T>> extends RequestBuilder<T, EmptyEvent> {
    public TypedRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    public EmptyEvent build() {
        return new EmptyEvent(this);
    }
}
