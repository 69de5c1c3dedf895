/*
 * Activity callback that passes each activity it receives to the report manager for reporting.
 */
package com.apptimize;

import android.app.Activity;

class ActivitySnapshotCallback extends ActivityCallback {
    final ReportManager reportManager;

    ActivitySnapshotCallback(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    @Override
    public void onActivity(Activity activity) {
        reportManager.reportActivity(activity);
    }
}
