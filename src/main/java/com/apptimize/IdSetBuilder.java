/*
 * Concrete builder for IdSetEvent; self returns this so the chained setters of IdSetRequestBuilder
 * keep this type.
 */
package com.apptimize;

class IdSetBuilder extends IdSetRequestBuilder<IdSetBuilder> {
    protected IdSetBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected IdSetBuilder self() {
        return this;
    }
}
