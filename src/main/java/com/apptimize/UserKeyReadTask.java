/*
 * Fills the shared AtomicReference with the install's user key from the manager's core. If the SDK
 * is disabled or not yet set up, it returns early and leaves the reference as the caller created
 * it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * UserKeyVariable's body: reads the user id that the SDK generated for this install.
 */
final class UserKeyReadTask extends BaseTask {
    final UserKeyVariable owner;
    final AtomicReference<String> result;

    UserKeyReadTask(UserKeyVariable owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "User id read while disabled")) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "User id read before setup");
            return;
        }
        result.set(Apptimize.manager.getCore().getUserKey());
    }
}
