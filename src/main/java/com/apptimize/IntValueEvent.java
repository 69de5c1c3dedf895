/*
 * Event that copies an int from its builder at construction and writes it as its single top-level
 * field; its writeExtra override adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntValueEvent extends BaseEvent {

    public static IntValueRequestBuilder<?> create() {
        return new IntValueBuilder(EventKind.INT_VALUE);
    }

    private int value;

    protected IntValueEvent(IntValueRequestBuilder<?> builder) {
        super(builder);
        value = builder.value;
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", value);
    }

    @Override
    protected void writeExtra(@SuppressWarnings("unused") JSONObject topLevelFields) {
        // Nothing special about this event
    }
}
