package com.apptimize;

class ExperimentRefreshTask extends ApptimizeConfig {
    final TaskRunner owner;

    ExperimentRefreshTask(TaskRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainSyncTasks();
    }
}
