package com.apptimize;

/**
 * Builds the keys that variants are stored and looked up under, and shows them in logs.
 */
class StringUtil {
    // A flag that nothing sets.
    static boolean debugFlag;

    /**
     * The key of a code-block test or a variable: its name alone, so that a declaration whose type or element
     * type differs from the server's still finds the variant, and the caller can report the mismatch.
     */
    static String buildKey(String type, String nestedType, String name) {
        return name;
    }

    static String formatKey(String key) {
        return "'" + key + "'";
    }
}
