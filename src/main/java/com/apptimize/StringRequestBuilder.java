package com.apptimize;

public abstract class StringRequestBuilder<T extends StringRequestBuilder<T>> extends RequestBuilder<T, TextEvent> {
    String value;

    public StringRequestBuilder(EventSource source) {
        super(source);
    }

    public T setValue(String value) {
        this.value = value;
        return this.self();
    }

    @Override
    public TextEvent build() {
        return new TextEvent(this);
    }
}
