package com.apptimize;

class TrackerVersionTask extends BaseTask {
    final ViewTrackingManager owner;

    TrackerVersionTask(ViewTrackingManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean debug = ViewTrackingManager.debugEnabled;
        for (RootTracker listener : owner.getAllTrackers()) {
            listener.applyVersion(owner.rules);
            if (debug) {
                return;
            }
        }
    }
}
