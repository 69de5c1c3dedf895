/*
 * onActivity runs the stored task directly on the calling thread, whatever Activity is passed; the
 * bridge is only kept in a field.
 */
package com.apptimize;

import android.app.Activity;

/** Runs a task once an Activity is attached to the bridge. */
class ActivityPostTask extends ActivityCallback {
    final ActivityBridge bridge;
    final BaseTask task;

    ActivityPostTask(ActivityBridge bridge, BaseTask task) {
        this.bridge = bridge;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.run();
    }
}
