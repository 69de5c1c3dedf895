/*
 * Holds a variant's value for one dynamic variable. The constructor normalizes it with convert, so
 * readers get the Java type that the variable's type name asks for. toJson turns it back into
 * JSON, with elementType alongside.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A dynamic variable's value in a variant; lists and maps name their element type.
class ValueExperiment extends Experiment {
    private final Object value;
    private final String elementType;

    ValueExperiment(String name, String type, boolean useDefault, Object value, String elementType) {
        super(name, type, useDefault);
        this.value = convert(value, type, elementType);
        this.elementType = elementType;
    }

    // JSON gives whole numbers as Long and fractions as Double: turns them into the Java type that the variable's
    // type name ("int", "double", or a "list"/"dictionary" of them) stands for, as ApptimizeVar declares it.
    private static Object convert(Object value, String type, String elementType) {
        // Example: a JSON 3 arrives as a Long; with type "int" it becomes Integer 3, and with type
        // "double" it becomes Double 3.0.
        if (value instanceof Number && ApptimizeVar.INTEGER.equals(type)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && ApptimizeVar.DOUBLE.equals(type)) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof List && ApptimizeVar.LIST.equals(type)) {
            List<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                // Elements are converted with elementType and no nested type, so only one level is
                // converted; a list of lists keeps its inner values as parsed.
                list.add(convert(element, elementType, null));
            }
            return list;
        }
        if (value instanceof Map && ApptimizeVar.DICTIONARY.equals(type)) {
            Map<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are kept as they are; only the values are converted.
                map.put(entry.getKey(), convert(entry.getValue(), elementType, null));
            }
            return map;
        }
        // Anything else is returned unchanged, such as a string under type "int", or null.
        return value;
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
        // org.json's put removes the key for a null value, so a null elementType or value leaves
        // that key out.
        json.put("elementType", elementType);
        return json;
    }
}
