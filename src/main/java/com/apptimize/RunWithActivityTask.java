/*
 * Task that calls an activity callback with the activity captured at construction. When a
 * diagnostics tracer is set, it reports begin and end events around that call.
 */
package com.apptimize;

import android.app.Activity;

class RunWithActivityTask extends BaseTask {
    final ActivityBridge activityBridge;
    final ActivityCallback taskToRun;
    final Activity expectedActivity;

    RunWithActivityTask(ActivityBridge activityBridge, ActivityCallback taskToRun, Activity activity) {
        this.activityBridge = activityBridge;
        this.taskToRun = taskToRun;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if(Diagnostics.tracer!=null)
                Diagnostics.tracer.beginTask(taskToRun);
            taskToRun.onActivity(expectedActivity);
        } finally {
            if(Diagnostics.tracer!=null)
                Diagnostics.tracer.endTask();
        }
    }
}
