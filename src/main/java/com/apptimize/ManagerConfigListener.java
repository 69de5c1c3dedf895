/*
 * Adapts ConfigListener calls to ExperimentManager. A change passes the pending flag and the
 * results to onResultsProcessed, and a clear notifies the experiment listeners. A state change
 * first reports the enrollment differences between the old and new snapshots, then calls every
 * experiment listener.
 */
package com.apptimize;

/** Hears StateManager's processing results for ExperimentManager: new results, and enrollment changes. */
class ManagerConfigListener implements ConfigListener {
    final ExperimentManager manager;

    ManagerConfigListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConfigChanged(boolean hasPendingChanges, ResultsSnapshot results) {
        manager.onResultsProcessed(hasPendingChanges, results);
    }

    @Override
    public void onConfigCleared() {
        manager.notifyExperimentListeners();
    }

    @Override
    public void onStateChanged(Snapshot oldExperimentState, Snapshot newExperimentState, UpdateType updateType) {
        manager.notifyEnrollmentChanges(oldExperimentState, newExperimentState);
        // Listeners run only after enrollment changes have been reported, in the list's order.
        for (Callback listener : manager.experimentListeners) {
            listener.call();
        }
    }
}
