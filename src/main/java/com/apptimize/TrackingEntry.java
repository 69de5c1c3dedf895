/*
 * A rule that carries only the goal name, fixed at construction.
 */
package com.apptimize;

/** Counts a goal event under a name when a view matches. */
class TrackingEntry extends Rule {
    private final String name;

    TrackingEntry(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
