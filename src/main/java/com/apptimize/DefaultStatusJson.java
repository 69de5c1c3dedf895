/*
 * Builds a JSON object that maps seven entries of a string table to the integer codes 0 through 6,
 * with the table decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object holding a fixed set of named numeric status codes.
 */
final class DefaultStatusJson extends JSONObject {
    private static final String[] KEYS;

    static {
        // @formatter:off
        final String[] keys = {
                /*  0 */ "",
                /*  1 */ "",
                /*  2 */ "",
                /*  3 */ "",
                /*  4 */ "",
                /*  5 */ "",
                /*  6 */ "",
                /*  7 */ ""
        };
        final char[] xorKeys = { 65, 47, 119, 95, 26 };
        // @formatter:on
        // Decode the XOR-masked string table.
        for (int i = 0; i < keys.length; i++) {
            char[] chars = keys[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each character is XORed with the key at index j mod 5, so the five keys repeat
                // along the string; for example, j = 7 uses xorKeys[2].
                chars[j] ^= xorKeys[j % xorKeys.length];
            }
            keys[i] = new String(chars).intern();
        }
        KEYS = keys;
    }

    DefaultStatusJson() {
        super();
        try {
            // If any put throws, the remaining puts are skipped and only a warning using table
            // entry 7 is logged, so the object can be left partly filled.
            this.put(KEYS[5], 4);
            this.put(KEYS[3], 1);
            this.put(KEYS[0], 0);
            this.put(KEYS[1], 3);
            this.put(KEYS[2], 2);
            this.put(KEYS[6], 6);
            this.put(KEYS[4], 5);
        } catch (JSONException ex) {
            Logger.warn(LogTags.TAG, KEYS[7], ex);
        }
    }
}
