/*
 * Wraps one JSONObject. fromJson and toRaw convert between a JSON array of objects and a list, and
 * the same JSONObject instances are kept in both directions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The value that a matched trigger rule of the metadata contributes to the state.
class TriggerValue {
    private final JSONObject value;

    TriggerValue(JSONObject value) {
        this.value = value;
    }

    static List<TriggerValue> fromJson(JSONArray array) throws JSONException {
        List<TriggerValue> list = new ArrayList<TriggerValue>();
        for (int i = 0; i < array.length(); i++) {
            // A non-object element makes getJSONObject throw, and no partial list is returned.
            list.add(new TriggerValue(array.getJSONObject(i)));
        }
        return list;
    }

    static JSONArray toRaw(List<TriggerValue> list) {
        JSONArray array = new JSONArray();
        for (TriggerValue item : list) {
            array.put(item.value);
        }
        return array;
    }

    JSONObject getValue() {
        return value;
    }
}
