package com.apptimize;

// The concrete builder of an IntValueEvent.
class ConcreteIndexedRequestBuilder extends IntValueRequestBuilder<ConcreteIndexedRequestBuilder> {
    ConcreteIndexedRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected ConcreteIndexedRequestBuilder self() {
        return this;
    }
}
