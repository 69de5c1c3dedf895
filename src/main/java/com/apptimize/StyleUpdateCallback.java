package com.apptimize;

import android.app.Activity;

class StyleUpdateCallback extends ActivityCallback {
    final StylesTask task;

    StyleUpdateCallback(StylesTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        boolean debug = ViewTrackingManager.debugEnabled;
        if (!NumberUtils.areEqual(task.manager.versionCounter.getVersion(), task.styleVersion)) {
            return;
        }

        task.manager.versionCounter.setStyles(task.styles);
        for (Listener tracker : task.manager.getAllTrackers()) {
            tracker.applyVersion(task.manager.versionCounter);
            if (debug) break;
        }
    }
}
