/*
 * Reports a test run to one OnTestRunListener, passing the test info unchanged and turning the
 * stored boolean into IsFirstTestRun.YES when true and NO when false.
 */
package com.apptimize;

class TestRunNotifyTask extends BaseTask {
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
    final ExperimentManager manager;

    TestRunNotifyTask(final ExperimentManager manager, final Apptimize.OnTestRunListener listener, final ApptimizeTestInfo testInfo, final boolean firstRun) {
        super();
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }
    
    @Override
    public void run() {
        this.listener.onTestRun(this.testInfo, this.firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
