package com.apptimize;

class FirstStartTask extends BaseTask {
    final ActivityTracker owner;

    FirstStartTask(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onBackgroundTimer();
    }
}
