package com.apptimize;

// The concrete builder of a TextEvent.
class ConcreteStringRequestBuilder extends StringRequestBuilder<ConcreteStringRequestBuilder> {
    ConcreteStringRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected ConcreteStringRequestBuilder self() {
        return this;
    }
}
