/*
 * Keeps one static boolean, toggled, open to the whole package.
 */
package com.apptimize;

/**
 * Holds a flag that nothing sets.
 */
final class ControlState {
    static boolean toggled;
}
