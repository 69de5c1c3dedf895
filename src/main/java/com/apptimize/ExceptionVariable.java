/*
 * Fetches the RuntimeException for a test by running a TestErrorTask on the calling thread with
 * this object and an empty reference, so get returns null unless the task stores one.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ExceptionVariable extends Variable<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    ExceptionVariable(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException get() {
        AtomicReference<RuntimeException> result = new AtomicReference<>();
        TaskDispatcher.runOnCallingThread(new TestErrorTask(this, result));
        return result.get();
    }
}
