/*
 * Its self returns this, so the chained setters of KeyedRequestBuilder keep this concrete type.
 */
package com.apptimize;

class KeyedAttributesBuilder extends KeyedRequestBuilder<KeyedAttributesBuilder> {
    protected KeyedAttributesBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected KeyedAttributesBuilder self() {
        return this;
    }
}
