/*
 * Each kind carries a metric prefix fixed at construction and a lowercase key derived from its
 * name.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kind of a tracked event: the app's own events, and those that the SDK tracks for views and interactions.
 */
public enum TrackedEventKind {
    DEFAULT(""),
    VIEW(null),
    INTERACTION(null),
    SYSTEM(null),
    DIAGNOSTIC(null);

    private final String metricPrefix;

    TrackedEventKind(String metricPrefix) {
        // A null prefix becomes the lowercased name plus a dot, for example VIEW gives "view.".
        // Locale.US keeps the result the same under locales such as Turkish, where "I" lowercases
        // differently.
        this.metricPrefix = metricPrefix != null ? metricPrefix : name().toLowerCase(Locale.US) + ".";
    }

    /** The prefix of the metric that counts events of this kind. */
    String getMetricPrefix() {
        return metricPrefix;
    }

    /** The name of this kind in event records and dashboard messages. */
    String getKey() {
        // Computed on each call; for example INTERACTION gives "interaction".
        return name().toLowerCase(Locale.US);
    }
}
