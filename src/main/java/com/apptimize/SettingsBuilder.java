package com.apptimize;

class SettingsBuilder extends LongPairRequestBuilder<SettingsBuilder> {
    protected SettingsBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected SettingsBuilder self() {
        return this;
    }
}
