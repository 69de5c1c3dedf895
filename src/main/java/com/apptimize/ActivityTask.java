/*
 * Task that, when run, asks the report manager to capture a screenshot of the single activity it
 * was given at construction.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTask extends BaseTask {
    final ReportManager reportManager;
    final Activity activity;

    ActivityTask(ReportManager reportManager, Activity activity) {
        this.reportManager = reportManager;
        this.activity = activity;
    }

    @Override
    public void run() {
        reportManager.captureScreenshot(activity);
    }
}
