package com.apptimize;

import java.util.List;

public abstract class FieldListRequestBuilder<T extends FieldListRequestBuilder<T>> extends RequestBuilder<T, EntryListTask> {
    private List<VersionValue> entries;

    public FieldListRequestBuilder(EventSource source) {
        super(source);
    }

    public T setEntries(List<VersionValue> entries) {
        this.entries = entries;
        return this.self();
    }

    @Override
    public EntryListTask build() {
        return new EntryListTask(this);
    }
}
