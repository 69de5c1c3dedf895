/*
 * Describes a named value type and serializes it to JSON. toJsonObject writes the type name and a
 * property name, and toJsonValue adds the value itself on top. The static block builds the shared
 * built-in types once at class load, and subclasses extend the description by overriding
 * toJsonObject.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueType<S> {
    public static int counter = 0;

    public static final ValueType<Void> voidType;
    public static final ValueType<Boolean> booleanType;
    public static final ValueType<String> stringType;
    public static final ValueType<JSONObject> jsonType;
    public static final ValueType<Number> numberType;
    public static final ValueType<Number> decimalType;
    public static final ValueType<JSONObject> objectType;

    private final String name;

    private final Class<S> valueClass;

    /**
     * Holds, in order, the keys for the value, the type name and the property name, as used by
     * toJsonValue and toJsonObject.
     */
    private static final String[] keys;

    static {
        // The first three entries are JSON keys, the rest are type names
        String[] strings = {"", "", "", "", "", "", "", "", "", ""};
        List<String> stringList = new ArrayList<String>(strings.length);
        for (int i = 0; i < strings.length; ++i) {
            char[] chars = strings[i].toCharArray();
            // Each character is XORed with a key chosen by its position modulo 5, so positions 0,
            // 5 and 10 share one key.
            for (int j = 0; j < chars.length; ++j) {
                char key;
                switch (j % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 119;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            stringList.add(new String(chars).intern());
        }
        keys = new String[] { stringList.get(0), stringList.get(1), stringList.get(2) };
        jsonType = ValueType.create(stringList.get(3), JSONObject.class);
        numberType = ValueType.create(stringList.get(4), Number.class);
        // numberType and decimalType share the Number class and differ only in their name.
        decimalType = ValueType.create(stringList.get(5), Number.class);
        objectType = ValueType.create(stringList.get(6), JSONObject.class);
        stringType = ValueType.create(stringList.get(7), String.class);
        booleanType = ValueType.create(stringList.get(8), Boolean.class);
        voidType = ValueType.create(stringList.get(9), Void.class);
    }

    protected ValueType(String name, Class<S> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public static <S> ValueType<S> create(String name, Class<S> valueClass) {
        return new ValueType<S>(name, valueClass);
    }

    public Class<S> getValueClass() {
        return this.valueClass;
    }

    protected JSONObject toJsonObject(String propertyName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[1], this.name);
        json.put(keys[2], propertyName);
        return json;
    }

    public JSONObject toJsonValue(String propertyName, S value) throws JSONException {
        // This call is virtual, so a subclass such as ArrayValueType adds its own fields before
        // the value is put.
        JSONObject json = this.toJsonObject(propertyName);
        // With org.json, a null value removes the key rather than writing it.
        json.put(keys[0], value);
        return json;
    }
}
