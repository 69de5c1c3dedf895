/*
 * self() returns this so inherited setters return EntryListBuilder; the EventSource passed in,
 * such as ENTRY_LIST_REMOVED, becomes the event's kind.
 */
package com.apptimize;

// The concrete builder of an EntryListEvent.
class EntryListBuilder extends EntryListRequestBuilder<EntryListBuilder> {
    EntryListBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected EntryListBuilder self() {
        return this;
    }
}
