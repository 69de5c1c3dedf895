package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TextEvent extends BaseEvent {

    public static StringRequestBuilder<?> create() {
        return new ConcreteStringRequestBuilder(EventKind.TEXT);
    }

    private final String text;

    protected TextEvent(StringRequestBuilder<?> builder) {
        super(builder);
        text = builder.value;
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", text);
    }
}
