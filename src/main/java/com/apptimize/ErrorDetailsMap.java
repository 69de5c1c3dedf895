/*
 * Keeps an error code and its details both as fields and as two entries of this HashMap, using
 * keys from a two-entry table decoded in the static block; the recorder is only stored.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object> {
    final String errorCode;
    final String details;
    final EventRecorder recorder;

    private static final String[] KEYS;
    static {
        // @formatter:off
        final String[] keys = {
                /* 0 */ "",
                /* 1 */ ""
        };
        final char[] xorKeys = { 66, 27, 49, 120, 123 };
        // @formatter:on
        // Decode the XOR-masked string table.
        for (int i = 0; i < keys.length; i++) {
            char[] chars = keys[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= xorKeys[j % xorKeys.length];
            }
            keys[i] = new String(chars).intern();
        }
        KEYS = keys;
    }

    ErrorDetailsMap(EventRecorder recorder, String errorCode, String details) {
        this.recorder = recorder;
        this.errorCode = errorCode;
        this.details = details;
        // The code goes under table entry 1 and the details under entry 0, and HashMap accepts
        // null for either value.
        this.put(KEYS[1], errorCode);
        this.put(KEYS[0], details);
    }
}
