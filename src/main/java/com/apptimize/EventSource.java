/*
 * EventKind implements it with each constant's name() as the label.
 */
package com.apptimize;

// The kind of a stored event (EventKind or RecordKind); its label goes into the event's JSON.
interface EventSource {
    String getLabel();
}
