/*
 * Returns the ActivityBridge it was built with, unchanged; the static flags field is shared by
 * every instance.
 */
package com.apptimize;

/** What the view hooker needs of the SDK: the Activity bridge. */
class SdkContext {
    static int flags;
    private final ActivityBridge bridge;

    SdkContext(ActivityBridge bridge) {
        this.bridge = bridge;
    }

    ActivityBridge getActivityBridge() {
        return bridge;
    }
}
