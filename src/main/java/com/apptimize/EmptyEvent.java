/*
 * Event whose builder is created with the EMPTY kind and which writes no fields beyond those
 * BaseEvent writes.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyEvent extends BaseEvent {

    public static EmptyEventRequestBuilder<?> create() {
        return new EmptyEventBuilder(EventKind.EMPTY);
    }

    protected EmptyEvent(EmptyEventRequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) {
        // Nothing special about this event
    }
}
