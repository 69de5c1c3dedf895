/*
 * A tracked activity reports its tracker's nodes and tracker with tracing off. Any other activity
 * reports its own nodes and no tracker, with tracing on.
 */
package com.apptimize;

import android.app.Activity;

class ScreenSnapshotCallback extends ActivityCallback {
    final ViewTrackingManager manager;

    ScreenSnapshotCallback(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivity(Activity activity) {
        if (manager.isActivityTracked(activity)) {
            MethodInvoker.disableTracing();
            manager.experimentManager.addEntries(manager.getActivityTracker(activity).getNodes());
            manager.dispatchUiChangeData(manager.getActivityTracker(activity),
                    ActivityUtils.getIdentifier(activity));

            // In debug mode, a tracked activity falls through and is also reported the untracked
            // way.
            if (!ViewTrackingManager.debugEnabled)
            {
                return;
            }
        }
        MethodInvoker.enableTracing();

        manager.experimentManager.addEntries(manager.getActivityNodes(activity));
        manager.dispatchUiChangeData(null, ActivityUtils.getIdentifier(activity));
    }
}
