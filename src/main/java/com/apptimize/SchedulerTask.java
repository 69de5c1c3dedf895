package com.apptimize;

class SchedulerTask extends BaseTask {

    final ReportManager reportManager;
    final ActivityBridge scheduler;

    SchedulerTask(ReportManager reportManager, ActivityBridge scheduler) {
        this.reportManager = reportManager;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.dispatch(new CaptureCallback(this));
    }
}
