/*
 * A single static boolean that starts false, the default for fields.
 */
package com.apptimize;

// Holds a flag that nothing sets.
class RuntimeFlags {
    static boolean enabled;
}
