/*
 * Holds three static booleans, all false by default; the private constructor prevents instances.
 */
package com.apptimize;

/**
 * Flags that nothing sets.
 */
final class DebugFlags {
    static boolean controlFlag;
    static boolean enabled;
    static boolean verbose;

    private DebugFlags() {
    }
}
