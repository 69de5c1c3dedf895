/*
 * The concrete duration builder: self() returns this, so chained setters keep this type.
 */
package com.apptimize;

class DurationEventBuilder extends DurationRequestBuilder<DurationEventBuilder> {
    protected DurationEventBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected DurationEventBuilder self() {
        return this;
    }
}
