package com.apptimize;

public abstract class IndexedRequestBuilder<T extends IndexedRequestBuilder<T>> extends RequestBuilder<T, IntValueEvent> {
    int value;

    public IndexedRequestBuilder(EventSource source) {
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
