/*
 * Event holding a key, a tracked kind and a read-only copy of its builder's attribute map.
 * writeFields first calls writeExtra, which writes the key and the kind's own key string, and then
 * writes the attributes as a nested JSON object. Because of this order, a subclass that overrides
 * writeExtra changes what is written before the attributes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedAttributesEvent extends BaseEvent {

    public static KeyedRequestBuilder<?> create() {
        return new KeyedAttributesBuilder(EventKind.KEYED_ATTRIBUTES);
    }

    private final String key;
    private final TrackedEventKind kind;
    private final Map<String, Object> attributes;

    protected KeyedAttributesEvent(KeyedRequestBuilder<?> builder) {
        super(builder);
        key = builder.key;
        kind = builder.kind;
        // The map is copied before it is wrapped, so later edits to the builder's map are not seen
        // here.
        attributes = Collections.unmodifiableMap(new HashMap<>(builder.attributes));
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        writeExtra(topLevelFields);
        topLevelFields.put("", new JSONObject(attributes));
    }

    @Override
    protected void writeExtra(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", key);
        topLevelFields.put("", kind.getKey());
    }
}
