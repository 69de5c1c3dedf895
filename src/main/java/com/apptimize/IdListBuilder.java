/*
 * self returns this, so inherited chained calls keep the IdListBuilder type.
 */
package com.apptimize;

class IdListBuilder extends SetListRequestBuilder<IdListBuilder> {
    protected IdListBuilder(EventSource source) {
        super(source);
    }

    @Override
    protected IdListBuilder self() {
        return this;
    }
}
