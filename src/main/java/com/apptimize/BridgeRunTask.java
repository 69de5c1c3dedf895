/*
 * Runnable wrapper that, when run, passes its callback to the bridge's dispatch, so the callback
 * can be queued anywhere a task is accepted.
 */
package com.apptimize;

/** Hands a queued callback to the bridge, which runs it with the current Activity. */
class BridgeRunTask extends BaseTask {
    final ActivityBridge bridge;
    final ActivityCallback callback;

    BridgeRunTask(ActivityBridge bridge, ActivityCallback callback) {
        this.bridge = bridge;
        this.callback = callback;
    }

    @Override
    public void run() {
        bridge.dispatch(callback);
    }
}
