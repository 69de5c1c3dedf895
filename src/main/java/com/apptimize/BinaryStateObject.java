/*
 * A JSONObject that starts with two fixed entries, 0 under one decoded key and 1 under another,
 * with the key names decoded from XOR-encoded text when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class BinaryStateObject extends JSONObject {

    private static final String[] keys = new String[3];

    // the keys are stored XOR-encoded and decoded once when the class is loaded
    static {
        final String[] encoded = { "", "", "" };
        for (int i = 0; i < encoded.length; i++)
            keys[i] = decode(encoded[i]);
    }

    /**
     * Each character is XORed with 48, 125, 79, 93 or 11, chosen by its index modulo 5, so the
     * sixth character reuses the first key; the result is interned.
     */
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    BinaryStateObject() {
        try {
            put(keys[1], 0);
            put(keys[0], 1);
        } catch (JSONException e) {
            // put can throw JSONException; it is logged with the third decoded string rather than
            // rethrown, leaving the object with whatever was put before.
            Logger.error(BinaryState.TAG, keys[2], e);
        }
    }
}
