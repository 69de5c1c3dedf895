/*
 * Every call asks ViewTrackingManager for postRefresh(false); the listener keeps no state besides
 * the manager.
 */
package com.apptimize;

/** Re-applies the enrolled variants' visual changes when the experiment state changes. */
class ExperimentListener implements Callback {
    final ViewTrackingManager manager;

    ExperimentListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void call() {
        manager.postRefresh(false);
    }
}
