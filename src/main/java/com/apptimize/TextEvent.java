/*
 * Event that copies the builder's value string at construction and writes it as its single
 * top-level field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TextEvent extends BaseEvent {

    public static TextRequestBuilder<?> create() {
        return new TextBuilder(EventKind.TEXT);
    }

    private final String text;

    protected TextEvent(TextRequestBuilder<?> builder) {
        super(builder);
        text = builder.value;
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", text);
    }
}
