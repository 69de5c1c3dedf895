/*
 * Reads the enrollment history, keyed by test id, into a shared AtomicReference, so anyone holding
 * the same reference can pick it up after run. It stops early, leaving the reference as it was,
 * when the guard reports the SDK disabled or when no manager has been set up yet.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ExperimentMapVariable's body: reads the enrollment history, by test id.
 */
final class ExperimentMapTask extends BaseTask {
    final ExperimentMapVariable owner;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    ExperimentMapTask(ExperimentMapVariable owner, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // A null guard counts as enabled, and the read goes ahead.
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Enrollment history read while disabled")) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Enrollment history read before setup");
            return;
        }
        result.set(Apptimize.manager.getCore().getEnrollmentHistory());
    }
}
