/*
 * Converts between org.json values and plain Java collections. toJavaObject recurses through
 * toList and toMap, and toTypedMap keeps only the top-level values of one class. toJsonObject and
 * toJsonArray go the other way, recursing through wrapValue.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    private static final String NULL_KEY_MESSAGE;
    static {
        // @formatter:off
        final String encoded = "";
        final char[] keys = { 33, 28, 6, 106, 6 };
        // @formatter:on
        // Decode the XOR-masked string.
        char[] chars = encoded.toCharArray();
        // The repeating five-value key is applied once at class load to build the message that
        // toJsonObject throws for a null key.
        for (int j = 0; j < chars.length; j++) {
            chars[j] ^= keys[j % keys.length];
        }
        NULL_KEY_MESSAGE = new String(chars).intern();
    }

    public static Object toJavaObject(Object jsonObject) {
        if (jsonObject instanceof JSONArray) {
            return toList((JSONArray) jsonObject);
        } else if (jsonObject instanceof JSONObject) {
            return toMap((JSONObject) jsonObject);
        } else if (jsonObject instanceof Integer) {
            // Integers are widened, so 5 becomes 5L and numbers read as int or long reach callers
            // as one type.
            return ((Integer) jsonObject).longValue();
        } else if (JSONObject.NULL.equals(jsonObject)) {
            return null;
        } else {
            return jsonObject;
        }
    }

    public static List<Object> toList(JSONArray jsonArray) {
        final List<Object> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(toJavaObject(jsonArray.opt(i)));
        }
        return result;
    }

    public static Map<Object, Object> toMap(JSONObject jsonObject) {
        final Map<Object, Object> result = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Keys with Java null values are skipped, but JSONObject.NULL values are kept and end
            // up stored as null.
            if (key != null && jsonObject.opt(key) != null) {
                result.put(key, toJavaObject(jsonObject.opt(key)));
            }
        }
        return result;
    }

    public static Map<String, Object> toStringObjectMap(JSONObject jsonObject) {
        return toTypedMap(jsonObject, Object.class);
    }

    public static <T> Map<String,T> toTypedMap(JSONObject jsonObject, Class<T> elementType) {
        final Map<String,T> result = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jsonObject.opt(key);
            // Integers are widened only when Long is requested, so {"a":1} with Long.class yields
            // a=1L instead of dropping the entry.
            if (elementType == Long.class && value instanceof Integer) {
                value = ((Number) value).longValue();
            }
            // Values of another type, and missing values, are dropped without any error.
            if (elementType.isInstance(value)) {
                result.put(key, elementType.cast(value));
            }
        }
        return result;
    }

    public static <T> Map<String,T> getTypedMap(String key, JSONObject jsonObject, Class<T> elementType) throws JSONException {
        // A missing key gives an empty map, but a present key holding a non-object value makes
        // getJSONObject throw JSONException.
        if (! jsonObject.has(key)) {
            return new HashMap<>();
        } else {
            return toTypedMap(jsonObject.getJSONObject(key), elementType);
        }
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        final JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A non-String key fails this cast with ClassCastException, and a null key throws
            // before it is put.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(NULL_KEY_MESSAGE);
            }
            result.put(key, wrapValue(entry.getValue()));
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        final JSONArray result = new JSONArray();
        for (Object value : collection) {
            result.put(wrapValue(value));
        }
        return result;
    }

    private static Object wrapValue(Object value) throws JSONException {
        // Only Collections and Maps are converted recursively; other values, including nested
        // JSONObjects, are put as they are.
        if (value instanceof Collection) {
            return toJsonArray((Collection)value);
        } else if (value instanceof Map) {
            return toJsonObject((Map)value);
        } else {
            return value;
        }
    }

    // Compares two JSON values after converting them to plain Java objects.
    public static boolean jsonEquals(Object first, Object second) {
        // Both sides go through toJavaObject first, so Integer 3 and Long 3 both reach
        // NumberUtils.matches as 3L.
        return NumberUtils.matches(toJavaObject(first), toJavaObject(second));
    }
}
