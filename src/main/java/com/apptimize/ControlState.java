package com.apptimize;

/**
 * Holds a flag left by the obfuscator; nothing sets it.
 */
final class ControlState {
    static boolean toggled;
}
