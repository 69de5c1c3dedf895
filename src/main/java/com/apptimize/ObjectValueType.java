/*
 * Describes a JSON-object value type made of named field types: it copies the given field map at
 * construction and, when serialized, adds a nested object mapping each field name to that field
 * type's own JSON description, built with the same property name, under one fixed key of the base
 * description.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectValueType extends ValueType<JSONObject>
{
    final private static String[] strings;
    static {
        // decodes the masked string constants
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                // Each char is XORed with a key chosen by its position modulo 5.
                switch (i % 5) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * The constructor replaces this empty map with its own copy, so later changes to the caller's
     * map don't reach this type.
     */
    private Map<String, ValueType<?>> fieldTypes = new HashMap();

    ObjectValueType(Map<String, ValueType<?>> map) {
        super(strings[1], JSONObject.class);
        this.fieldTypes = new HashMap(map);
    }

    @Override
    protected JSONObject toJsonObject(String propertyName) throws JSONException {
        int tracking = ValueType.counter;
        // Starts from the base class's description and appends the fields object to it.
        JSONObject jsonObject = super.toJsonObject(propertyName);
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, ValueType<?>> entry : this.fieldTypes.entrySet()) {
            fields.put(entry.getKey(), entry.getValue().toJsonObject(propertyName));
            if (tracking != 0) {
                BaseTask.flowFlag = !BaseTask.flowFlag;
                break;
            }
        }
        jsonObject.put(strings[0], fields);
        return jsonObject;
    }
}
