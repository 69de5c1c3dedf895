/*
 * The self-bounded T lets subclass setters return their own type; build() passes the builder
 * itself to the EmptyRecord constructor, which forwards it to BaseEvent.
 */
package com.apptimize;

// Builds an EmptyRecord: a record with only the common fields.
abstract class EmptyRecordRequestBuilder<T extends EmptyRecordRequestBuilder<T>> extends RequestBuilder<T, EmptyRecord> {
    EmptyRecordRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    public EmptyRecord build() {
        return new EmptyRecord(this);
    }
}
