package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The value that a matched trigger rule of the metadata contributes to the state.
class UpdateList {
    private final JSONObject value;

    UpdateList(JSONObject value) {
        this.value = value;
    }

    static List<UpdateList> fromJson(JSONArray array) throws JSONException {
        List<UpdateList> list = new ArrayList<UpdateList>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new UpdateList(array.getJSONObject(i)));
        }
        return list;
    }

    static JSONArray toRaw(List<UpdateList> list) {
        JSONArray array = new JSONArray();
        for (UpdateList item : list) {
            array.put(item.value);
        }
        return array;
    }

    JSONObject getValue() {
        return value;
    }
}
