/*
 * Wraps ActivityTracker.onBackgroundTimer as a BaseTask so that a timer can schedule it.
 */
package com.apptimize;

class BackgroundTimerTask extends BaseTask {
    final ActivityTracker owner;

    BackgroundTimerTask(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onBackgroundTimer();
    }
}
