package com.apptimize;

class RangeBuilder extends AttributesRequestBuilder<RangeBuilder> {
    protected RangeBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected RangeBuilder self() {
        return this;
    }
}
