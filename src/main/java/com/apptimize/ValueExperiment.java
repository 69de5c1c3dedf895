package com.apptimize;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A dynamic variable's value in a variant; lists and maps name their element type.
class ValueExperiment extends Experiment {
    private final Object value;
    private final String elementType;

    ValueExperiment(String name, String type, boolean useDefault, Object value, String elementType) {
        super(name, type, useDefault);
        this.value = value;
        this.elementType = elementType;
    }

    String getElementType() {
        return elementType;
    }

    @Override
    Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (value instanceof Map) {
            json.put("value", JsonConverter.toJsonObject((Map<?, ?>) value));
        } else if (value instanceof Collection) {
            json.put("value", new org.json.JSONArray((Collection<?>) value));
        } else {
            json.put("value", value);
        }
        json.put("elementType", elementType);
        return json;
    }
}
