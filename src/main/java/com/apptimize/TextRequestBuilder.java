/*
 * Collects a text value on a builder whose setters return the concrete builder type T, and builds
 * a TextEvent from the builder itself.
 */
package com.apptimize;

public abstract class TextRequestBuilder<T extends TextRequestBuilder<T>> extends RequestBuilder<T, TextEvent> {
    String value;

    public TextRequestBuilder(EventSource source) {
        super(source);
    }

    public T setValue(String value) {
        this.value = value;
        return this.self();
    }

    @Override
    public TextEvent build() {
        // TextEvent receives the whole builder, so the value and inherited fields must be set
        // before build.
        return new TextEvent(this);
    }
}
