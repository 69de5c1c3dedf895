/*
 * Each constant serves as an EventSource whose label is exactly its constant name, for example
 * ID_SET.
 */
package com.apptimize;

// Record kinds for the hub's bookkeeping events (enrolled sets, entry lists, upload records).
enum RecordKind implements EventSource {
    EMPTY,
    ENTRY_LIST,
    ENTRY_LIST_REMOVED,
    ID_SET,
    SESSION_DURATION;

    @Override
    public String getLabel() {
        return name();
    }
}
