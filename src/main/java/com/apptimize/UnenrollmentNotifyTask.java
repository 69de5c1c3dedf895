/*
 * Captures the listener, test info and reason at construction. When run, it passes exactly those
 * to onUnenrolledInTest, so the callback sees the values from when the task was made, not from
 * when it runs.
 */
package com.apptimize;

/** Tells the app's enrollment listener, on the main thread, that the user left a test. */
class UnenrollmentNotifyTask extends BaseTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifyTask(Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo,
                           Apptimize.UnenrollmentReason reason) {
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
