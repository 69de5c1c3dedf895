package com.apptimize;

// Builds an EmptyTask: a record with only the common fields.
abstract class EmptyRequestBuilder<T extends EmptyRequestBuilder<T>> extends RequestBuilder<T, EmptyTask> {
    EmptyRequestBuilder(EventSource source) {
        super(source);
    }

    @Override
    public EmptyTask build() {
        return new EmptyTask(this);
    }
}
