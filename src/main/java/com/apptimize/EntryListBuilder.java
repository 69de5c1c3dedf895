package com.apptimize;

// The concrete builder of an EntryListEvent.
class EntryListBuilder extends FieldListRequestBuilder<EntryListBuilder> {
    EntryListBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected EntryListBuilder self() {
        return this;
    }
}
