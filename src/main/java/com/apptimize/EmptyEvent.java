package com.apptimize;

import org.json.JSONObject;

class EmptyEvent extends BaseEvent {

    public static TypedRequestBuilder<?> create() {
        return new ConcreteRequestBuilder(EventKind.EMPTY);
    }

    protected EmptyEvent(TypedRequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) {
        // Nothing special about this event
    }
}
