/*
 * Stores the experiment manager's user id into the shared AtomicReference. When the guard reports
 * the SDK disabled, or setup has not run, it logs and leaves the reference untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * CustomerUserIdVariable's body: reads the app's own user id, null until the app sets one.
 */
final class CustomerUserIdReadTask extends BaseTask {
    final CustomerUserIdVariable owner;
    final AtomicReference<String> result;

    CustomerUserIdReadTask(CustomerUserIdVariable owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Customer user id read while disabled")) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Customer user id read before setup");
            return;
        }
        // Reached only when the guard is absent or enabled and a manager exists.
        result.set(Apptimize.manager.getCore().getExperimentManager().getUserId());
    }
}
