/*
 * Keeps an item's fields as a plain map. listFromJson converts each array element with
 * JsonConverter.toStringObjectMap and toJson converts back, so an item round-trips through JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a VariantDefinition, kept as the JSON fields it was read from.
 */
final class VariantItem {
    final Map<String, Object> fields;

    VariantItem(Map<String, Object> fields) {
        this.fields = fields;
    }

    static List<VariantItem> listFromJson(JSONArray array) throws JSONException {
        List<VariantItem> items = new ArrayList<VariantItem>();
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object; otherwise getJSONObject throws.
            items.add(new VariantItem(JsonConverter.toStringObjectMap(array.getJSONObject(i))));
        }
        return items;
    }

    JSONObject toJson() throws JSONException {
        return JsonConverter.toJsonObject(fields);
    }
}
