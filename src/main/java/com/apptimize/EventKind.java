/*
 * Each label is the constant's name(), so renaming a constant changes the label written into
 * stored events.
 */
package com.apptimize;

// The event kinds built by the event factories and the event hub.
enum EventKind implements EventSource {
    EMPTY,
    ID_LIST,
    INT_VALUE,
    KEYED_ATTRIBUTES,
    NAME,
    NAMED_ATTRIBUTES,
    TEXT,
    END_TEXT,
    SESSION_START,
    DURATION,
    PARTICIPATION;

    @Override
    public String getLabel() {
        return name();
    }
}
