package com.apptimize;

/**
 * Holds a flag left by the obfuscator; nothing sets it.
 */
final class StateFlags {
    static boolean active;
}
