package com.apptimize;

class RefreshTask extends BaseTask {
    final ActivityTracker owner;

    RefreshTask(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onFirstStart();
    }
}
