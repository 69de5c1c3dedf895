package com.apptimize;

import java.util.Iterator;

class TrackerVersionTask extends BaseTask {
    final ViewTrackingManager owner;

    TrackerVersionTask(ViewTrackingManager listenerUpdate) {
        this.owner = listenerUpdate;
    }

    @Override
    public void run() {
        boolean debug = ViewTrackingManager.debugEnabled;
        for (Iterator iterator = this.owner.getAllTrackers().iterator(); iterator.hasNext();) {
            Listener listener = (Listener) iterator.next();
            listener.applyVersion(this.owner.versionCounter);
            if (debug) {
                return;
            }
        }
    }
}
