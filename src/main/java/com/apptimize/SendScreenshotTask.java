/*
 * Task that builds a screenshot message for the next version number and queues it. It writes the
 * incremented version back to the report manager only after a successful queue.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class SendScreenshotTask extends BaseTask {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ReportManager reportManager;

    SendScreenshotTask(ReportManager reportManager, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reportManager = reportManager;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The version is computed locally; at screenshotVersion 3 the message is built for 4,
            // and the field becomes 4 only once a non-null message has been queued.
            int nextVersion = reportManager.screenshotVersion + 1;
            JSONObject message;
            message = reportManager.buildScreenshotMessage(shotBitmap, reportManager.bitmapNamespace, nextVersion, viewHierarchy);
            // A null message ends the task and leaves the version unchanged.
            if(message == null)
                return;
            reportManager.queueMessage(message);
            reportManager.screenshotVersion=nextVersion;
        } catch (ScreenNotDrawnException e) {
            // If the screen is not drawn yet, a retry is requested through scheduleAtMost(200L)
            // and the version stays as it was.
            reportManager.retryScheduler.scheduleAtMost(200L);
        }
    }
}
