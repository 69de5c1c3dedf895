/*
 * On the activity it is given, posts an ActivityTask carrying the task's report manager to the
 * window's decor view, so the capture runs from that view.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The scheduled capture, on the UI thread: takes the screenshot through the activity's root view.
 */
class CaptureCallback extends ActivityCallback {
    final ScreenCaptureTask task;

    CaptureCallback(ScreenCaptureTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.bridge.postTo(activity.getWindow().getDecorView(), new ActivityTask(task.reportManager, activity));
    }
}
