/*
 * Each run adds one to the workerTicks count of the PollingThread that owns this task.
 */
package com.apptimize;

// PollingThread's tick on the SDK's worker thread: shows that the worker still runs queued tasks.
class WorkerTick extends BaseTask {
    final PollingThread owner;

    WorkerTick(PollingThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.workerTicks++;
    }
}
