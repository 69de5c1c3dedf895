package com.apptimize;

class SchedulerTask extends BaseTask {

    final ReportManager reportManager;
    final ActivityBridge bridge;

    SchedulerTask(ReportManager reportManager, ActivityBridge bridge) {
        this.reportManager = reportManager;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        this.bridge.dispatch(new CaptureCallback(this));
    }
}
