/*
 * A task that, when run, dispatches through the bridge a new CaptureCallback built around this
 * task.
 */
package com.apptimize;

class ScreenCaptureTask extends BaseTask {

    final ReportManager reportManager;
    final ActivityBridge bridge;

    ScreenCaptureTask(ReportManager reportManager, ActivityBridge bridge) {
        this.reportManager = reportManager;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        this.bridge.dispatch(new CaptureCallback(this));
    }
}
