/*
 * Each call to task creates a fresh ClearAndRefreshTask bound to this scheduler and so to its
 * loader.
 */
package com.apptimize;

// The next metadata poll of an ExperimentLoader, run after the poll interval.
class RefreshScheduler {
    final ExperimentLoader owner;

    RefreshScheduler(ExperimentLoader owner) {
        this.owner = owner;
    }

    BaseTask task() {
        return new ClearAndRefreshTask(this);
    }
}
