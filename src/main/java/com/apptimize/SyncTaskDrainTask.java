/*
 * A BaseTask that makes its TaskDispatcher drain its queued sync tasks, so the drain can be
 * scheduled like any other task.
 */
package com.apptimize;

class SyncTaskDrainTask extends BaseTask {
    final TaskDispatcher owner;

    SyncTaskDrainTask(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainSyncTasks();
    }
}
