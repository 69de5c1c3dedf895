package com.apptimize;

/**
 * Flags left by the obfuscator; nothing sets them.
 */
final class DebugFlags {
    static boolean controlFlag;
    static boolean enabled;
    static boolean verbose;

    private DebugFlags() {
    }
}
