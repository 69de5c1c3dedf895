/*
 * Concrete AttributesRequestBuilder whose self() returns this, so the generic T resolves to
 * NamedAttributesBuilder and the class can be instantiated.
 */
package com.apptimize;

class NamedAttributesBuilder extends AttributesRequestBuilder<NamedAttributesBuilder> {
    protected NamedAttributesBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected NamedAttributesBuilder self() {
        return this;
    }
}
