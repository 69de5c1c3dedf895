/*
 * Event holding a label and a read-only copy of its builder's attribute map. writeFields puts the
 * label and then the attributes as a nested JSON object. Copying the map at construction keeps
 * later builder changes out of the event.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NamedAttributesEvent extends BaseEvent {

    public static AttributesRequestBuilder<?> create() {
        return new NamedAttributesBuilder(EventKind.NAMED_ATTRIBUTES);
    }

    private final String label;
    private final Map<String, Object> attributes;

    protected NamedAttributesEvent(AttributesRequestBuilder<?> builder) {
        super(builder);
        label = builder.label;
        attributes = Collections.unmodifiableMap(new HashMap<>(builder.attributes));
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", label);
        topLevelFields.put("", new JSONObject(attributes));
    }
}
