/*
 * Leaves result untouched when the SDK is disabled or not yet set up; otherwise stores the
 * manager's core API key. The disabled check comes first, and it runs only when a guard exists.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * AppKeyVariable's body: reads the app key the SDK was set up with.
 */
final class AppKeyReadTask extends BaseTask {
    final AppKeyVariable owner;
    final AtomicReference<String> result;

    AppKeyReadTask(AppKeyVariable owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "App key read while disabled")) {
            return;
        }
        if (Apptimize.manager == null) {
            // Warns instead of throwing, so a read before setup leaves result holding what it
            // already had.
            Logger.warn(Apptimize.logTag, "App key read before setup");
            return;
        }
        result.set(Apptimize.manager.getCore().getApiKey());
    }
}
