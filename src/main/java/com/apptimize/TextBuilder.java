/*
 * Closes the self-typed builder chain: self returns this, so setters inherited from
 * TextRequestBuilder return TextBuilder.
 */
package com.apptimize;

// The concrete builder of a TextEvent.
class TextBuilder extends TextRequestBuilder<TextBuilder> {
    TextBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected TextBuilder self() {
        return this;
    }
}
