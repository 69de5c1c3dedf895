/*
 * Hands the owner's current rules to the root trackers that getAllTrackers returns, one after
 * another.
 */
package com.apptimize;

class TrackerVersionTask extends BaseTask {
    final ViewTrackingManager owner;

    TrackerVersionTask(ViewTrackingManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean debug = ViewTrackingManager.debugEnabled;
        for (RootTracker tracker : owner.getAllTrackers()) {
            tracker.applyVersion(owner.rules);
            if (debug) {
                return;
            }
        }
    }
}
