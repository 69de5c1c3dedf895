/*
 * Writes the definition's items, each through VariantItem.toJson, plus its label and kind. The key
 * names come from VariantDefinition.strings, so this writer and the reader stay in step.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a VariantDefinition, under the keys that VariantDefinition.fromJson reads.
 */
final class VariantDefinitionJson extends JSONObject {
    VariantDefinitionJson(VariantDefinition definition) throws JSONException {
        JSONArray items = new JSONArray();
        for (VariantItem item : definition.items) {
            items.put(item.toJson());
        }
        put(VariantDefinition.strings[0], items);
        put(VariantDefinition.strings[1], definition.label);
        put(VariantDefinition.strings[2], definition.kind);
    }
}
