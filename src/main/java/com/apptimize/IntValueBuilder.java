/*
 * Its self returns this, so the chained setters of IntValueRequestBuilder keep this concrete type.
 */
package com.apptimize;

// The concrete builder of an IntValueEvent.
class IntValueBuilder extends IntValueRequestBuilder<IntValueBuilder> {
    IntValueBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected IntValueBuilder self() {
        return this;
    }
}
