package com.apptimize;

class IntSetListBuilder extends SetListRequestBuilder<IntSetListBuilder> {
    protected IntSetListBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected IntSetListBuilder self() {
        return this;
    }
}
