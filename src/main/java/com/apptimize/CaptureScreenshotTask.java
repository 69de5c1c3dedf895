/*
 * Task that holds an activity and a bitmap that has already been captured, and passes both to
 * ReportManager.sendScreenshot when it runs.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class CaptureScreenshotTask extends BaseTask {
    final ReportManager reportManager;
    final Activity activity;
    final Bitmap shotBitmap;

    CaptureScreenshotTask(ReportManager reportManager, Activity activity, Bitmap shotBitmap) {
        this.reportManager = reportManager;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        // No view hierarchy is attached here (null) and the last flag is true; ViewHierarchyTask
        // passes its hierarchy and false instead.
        reportManager.sendScreenshot(activity, shotBitmap, null, true);
    }
}
