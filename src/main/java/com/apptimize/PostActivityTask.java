/*
 * Task that runs an ActivityResumeTask for itself through Logger.runSafely under the bridge's tag,
 * so the expected activity is attached inside that wrapper.
 */
package com.apptimize;

import android.app.Activity;

class PostActivityTask extends BaseTask {
    final Activity expectedActivity;
    final ActivityBridge activityBridge;

    PostActivityTask(ActivityBridge activityBridge, Activity expectedActivity) {
        this.activityBridge = activityBridge;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        Logger.runSafely(ActivityBridge.tag, new ActivityResumeTask(this));
    }
}
