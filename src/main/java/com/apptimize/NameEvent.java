/*
 * Event that copies a name string from its builder and writes it as its only top-level field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class NameEvent extends BaseEvent {

    public static NameRequestBuilder<?> create() {
        return new NameBuilder(EventKind.NAME);
    }

    private final String name;

    protected NameEvent(NameRequestBuilder<?> builder) {
        super(builder);
        name = builder.name;
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", name);
    }
}
