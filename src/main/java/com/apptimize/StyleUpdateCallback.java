/*
 * Merges a parsed set of visual-change rules on the activity callback path, then reapplies the
 * merged rules to the root trackers.
 */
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
        // Skips the merge when the rules version differs from the styleVersion captured when the
        // task was created, so outdated styles are dropped.
        if (!NumberUtils.areEqual(task.viewTrackingManager.rules.getVersion(), task.styleVersion)) {
            return;
        }

        task.viewTrackingManager.rules.addRules(task.styles);
        for (RootTracker tracker : task.viewTrackingManager.getAllTrackers()) {
            tracker.applyVersion(task.viewTrackingManager.rules);
            if (debug) break;
        }
    }
}
