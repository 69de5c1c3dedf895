package com.apptimize;

class CounterBuilder extends NameRequestBuilder<CounterBuilder> {
    protected CounterBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected CounterBuilder self() {
        return this;
    }
}
