package com.apptimize;

/**
 * Holds a flag that nothing sets.
 */
final class StateFlags {
    static boolean active;
}
