package com.apptimize;

// The kind of a stored event (EventKind or TaskKeys); its label goes into the event's JSON.
interface EventSource {
    String getLabel();
}
