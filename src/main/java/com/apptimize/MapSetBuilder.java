package com.apptimize;

class MapSetBuilder extends ListSetRequestBuilder<MapSetBuilder> {
    protected MapSetBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected MapSetBuilder self() {
        return this;
    }
}
