/*
 * Holds one process-wide static int, which starts at 0 as every Java int field does.
 */
package com.apptimize;

// A flag that nothing sets; it stays 0.
class InstanceCounter {
    static int count;
}
