package com.apptimize;

class CounterBuilder extends CountRequestBuilder<CounterBuilder> {
    protected CounterBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected CounterBuilder self() {
        return this;
    }
}
