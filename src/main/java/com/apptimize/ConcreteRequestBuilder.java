package com.apptimize;

public class ConcreteRequestBuilder extends TypedRequestBuilder<ConcreteRequestBuilder> {
    protected ConcreteRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    public ConcreteRequestBuilder self() {
        return this;
    }
}
