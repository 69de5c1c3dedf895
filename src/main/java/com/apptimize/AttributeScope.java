/*
 * Keys are namespaced by the scope name in lower case plus a dot. The name is lowered with
 * Locale.US, so the prefix does not vary with the device locale.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The scope of a user attribute; the attribute stores keep each key with the prefix of its scope.
 */
public enum AttributeScope {
    // the app's own user attributes (setUserAttributes, and unqualified legacy attributes)
    DEFAULT,
    // further user scopes; these and DEFAULT are cleared when the user id changes
    PRIMARY,
    SECONDARY,
    SEGMENT,
    PROFILE,
    // the flags handed in at start
    FLAGS,
    // attributes of the SDK and the device
    SDK,
    // the SDK's own markers of applied variants
    INTERNAL;

    private final String prefix = name().toLowerCase(Locale.US) + ".";

    String getPrefix() {
        return prefix;
    }

    /** The key without this scope's prefix, or null if the key is not in this scope. */
    String getUnqualifiedKey(String key) {
        // For example, in PRIMARY "primary.age" gives "age", while in DEFAULT the same key gives
        // null, as does a null key; the match is case-sensitive.
        return key != null && key.startsWith(prefix) ? key.substring(prefix.length()) : null;
    }
}
