/*
 * A global switch, on by default.
 */
package com.apptimize;

/** Whether ActivityBridge asserts that view work runs on the thread running its task. */
class ThreadChecks {
    static boolean enabled = true;
}
