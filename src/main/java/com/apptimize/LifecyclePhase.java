/*
 * Four constants; NONE is the value before any change has been reported.
 */
package com.apptimize;

// The last foreground/background change that ActivityTracker told its listeners; it is replayed to a new listener.
enum LifecyclePhase {
    NONE, STARTED, RETURNED, BACKGROUNDED
}
