/*
 * Runs a code-block test by name through the manager's core. When the SDK is disabled or not yet
 * set up, it runs the test's baseline instead. Any RuntimeException from either path ends up in
 * the shared reference rather than being thrown from this task.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * ExceptionVariable's body: runs a code-block test, or its baseline when the SDK cannot; keeps the test's
 * RuntimeException for the app.
 */
final class TestErrorTask extends BaseTask {
    final ExceptionVariable owner;
    final AtomicReference<RuntimeException> result;

    TestErrorTask(ExceptionVariable owner, AtomicReference<RuntimeException> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // Checked before the setup check, so a disabled SDK runs the baseline even when it is set
        // up.
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Test run while disabled: " + owner.testName)) {
            runBaseline();
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Test run before setup: " + owner.testName);
            runBaseline();
            return;
        }
        // Whatever runTestByName returns, null included, replaces the stored result.
        result.set(Apptimize.manager.getCore().runTestByName(owner.testName, owner.test));
    }

    private void runBaseline() {
        try {
            owner.test.baseline();
        } catch (RuntimeException e) {
            result.set(e);
        }
    }
}
