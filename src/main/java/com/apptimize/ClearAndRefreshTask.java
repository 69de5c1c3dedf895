/*
 * Runs on a scheduler's behalf to drop the owner's pending-task reference and then refresh the
 * owner, holding this task's own monitor the whole time.
 */
package com.apptimize;

class ClearAndRefreshTask extends BaseTask {
    final RefreshScheduler scheduler;
    ClearAndRefreshTask(final RefreshScheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }
    
    @Override
    public void run() {
        synchronized (this) {
            this.scheduler.owner.pendingTask = null;
            this.scheduler.owner.refresh();
        }
    }
}
