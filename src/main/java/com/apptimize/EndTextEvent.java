/*
 * A factory only: create() returns an unbuilt TextBuilder tagged EventKind.END_TEXT, which the
 * caller fills in and builds.
 */
package com.apptimize;

// Creates the text event that closes a user id: the previous id, stamped with the new one.
class EndTextEvent {
    static TextRequestBuilder<?> create() {
        return new TextBuilder(EventKind.END_TEXT);
    }
}
