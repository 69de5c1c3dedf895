package com.apptimize;

class FlagBuilder extends KeyedRequestBuilder<FlagBuilder> {
    protected FlagBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected FlagBuilder self() {
        return this;
    }
}
