/*
 * Wraps a task so that, whichever thread runs the wrapper, the inner task goes through
 * bridge.runSafely.
 */
package com.apptimize;

/** A task posted to a view's thread, run there as a bridge task. */
class PostedTask extends BaseTask {
    final ActivityBridge bridge;
    final BaseTask task;

    PostedTask(ActivityBridge bridge, BaseTask task) {
        this.bridge = bridge;
        this.task = task;
    }

    @Override
    public void run() {
        bridge.runSafely(task);
    }
}
