/*
 * Concrete NameRequestBuilder whose self() returns this, so the generic T resolves to NameBuilder
 * and setName chains in this type.
 */
package com.apptimize;

class NameBuilder extends NameRequestBuilder<NameBuilder> {
    protected NameBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected NameBuilder self() {
        return this;
    }
}
