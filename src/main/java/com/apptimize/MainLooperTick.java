/*
 * Each run adds one to the owner's mainTicks, so the count grows only while ticks posted to the
 * main looper actually run.
 */
package com.apptimize;

// PollingThread's tick on the main looper: shows that the main thread still runs posted work.
class MainLooperTick extends BaseTask {
    final PollingThread owner;

    MainLooperTick(PollingThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mainTicks++;
    }
}
