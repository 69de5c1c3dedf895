/*
 * Represents a variant read from a JSON config: a list of items, a label and a kind, each read
 * from a key held in strings. fromJson builds the variant, and toJson turns it back into JSON
 * through VariantDefinitionJson.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VariantDefinition {
    public final List<VariantItem> items;
    public final String label, kind;

    static final String[] strings;

    // Strings are stored XOR-masked with a repeating five-value key
    static {
        String[] encoded = {"", "", ""};
        int[] key = {19, 4, 100, 76, 49};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            strings[i] = new String(chars).intern();
        }
    }

    private VariantDefinition(List<VariantItem> items, String label, String kind) {
        // The list is wrapped, not copied. Callers cannot change items through it, but changes to
        // the passed list still show.
        this.items = Collections.unmodifiableList(items);
        this.label = label;
        this.kind = kind;
    }

    public static VariantDefinition fromJson(JSONObject config) throws JSONException {
        // getJSONArray and getString throw JSONException when a key is missing or holds the wrong
        // type, so a partial config produces no instance.
        return new VariantDefinition(
            VariantItem.listFromJson(config.getJSONArray(strings[0])),
            config.getString(strings[1]),
            config.getString(strings[2]));
    }

    public JSONObject toJson() throws JSONException {
        return new VariantDefinitionJson(this);
    }
}
