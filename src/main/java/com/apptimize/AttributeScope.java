package com.apptimize;

import java.util.Locale;

/**
 * The kind of a tracked event: the app's own events, and those that the SDK tracks for views and interactions.
 */
public enum AttributeScope {
    DEFAULT(""),
    VIEW(null),
    INTERACTION(null),
    SYSTEM(null),
    DIAGNOSTIC(null);

    private final String v3Prefix;

    AttributeScope(String v3Prefix) {
        this.v3Prefix = v3Prefix != null ? v3Prefix : name().toLowerCase(Locale.US) + ".";
    }

    /** The prefix of the metric that counts events of this kind. */
    String getV3Prefix() {
        return v3Prefix;
    }

    /** The name of this kind in event records and dashboard messages. */
    String getKey() {
        return name().toLowerCase(Locale.US);
    }
}
