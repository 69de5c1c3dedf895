/*
 * A self-typed builder: setName stores the name and returns self(), so calls chain in the
 * subclass's type, and build() hands the whole builder to the NameEvent constructor, which reads
 * its fields from it.
 */
package com.apptimize;

// Builds a NameEvent: an event that carries a name.
abstract class NameRequestBuilder<T extends NameRequestBuilder<T>> extends RequestBuilder<T, NameEvent> {
    String name;

    NameRequestBuilder(EventSource source) {
        super(source);
    }

    T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public NameEvent build() {
        return new NameEvent(this);
    }
}
