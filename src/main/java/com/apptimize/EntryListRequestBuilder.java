/*
 * Collects entries for an EntryListEvent; the list starts empty so build() works without
 * setEntries, and setEntries keeps the caller's list itself until build() copies it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public abstract class EntryListRequestBuilder<T extends EntryListRequestBuilder<T>> extends RequestBuilder<T, EntryListEvent> {
    List<AttributeMap> entries = new ArrayList<AttributeMap>();

    public EntryListRequestBuilder(EventSource source) {
        super(source);
    }

    public T setEntries(List<AttributeMap> entries) {
        this.entries = entries;
        return this.self();
    }

    @Override
    public EntryListEvent build() {
        return new EntryListEvent(this);
    }
}
