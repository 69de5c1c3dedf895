package com.apptimize;

class FlagBuilder extends FlagRequestBuilder<FlagBuilder> {
    protected FlagBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected FlagBuilder self() {
        return this;
    }
}
