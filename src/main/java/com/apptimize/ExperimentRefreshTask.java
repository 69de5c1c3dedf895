package com.apptimize;

class ExperimentRefreshTask extends BaseTask {
    final TaskDispatcher owner;

    ExperimentRefreshTask(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainSyncTasks();
    }
}
