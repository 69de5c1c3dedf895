/*
 * Describes an array-valued type for JSON output. It reuses the base type's name-and-property
 * object and nests the element type's own description inside it, so nested arrays describe
 * themselves recursively.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayValueType extends ValueType<JSONArray> {
    private ValueType<?> elementType;

    /**
     * Filled once at class load by XORing each character with a key that cycles over five values
     * by position; entry 0 is the type name and entry 1 the key for the nested element
     * description.
     */
    private static final String[] strings;
    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            char key;
            for (int j = 0; j < chars.length; ++j) {
                switch (j % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 41;
                        break;
                    default:
                        key = 98;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            strings[i] = new String(chars).intern();
        }
    }



    public ArrayValueType(ValueType<?> elementType)
    {
        super(strings[0], JSONArray.class);

        this.elementType = elementType;
    }

    @Override
    public JSONObject toJsonObject(String appKey) throws JSONException
    {
        JSONObject json = super.toJsonObject(appKey);
        // The same argument is passed to the element type, so the nested object carries the same
        // property name as the outer one.
        json.put(strings[1], this.elementType.toJsonObject(appKey));
        return json;
    }
}
