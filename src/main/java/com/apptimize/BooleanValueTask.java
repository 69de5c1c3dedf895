/*
 * Reads a boolean variable by the owner's name through the manager's core, with false as the
 * declared default, and stores a non-null result in the caller's AtomicBoolean.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BooleanVariable's body: reads a feature flag, a boolean variable that is off by default.
 */
final class BooleanValueTask extends BaseTask {
    final BooleanVariable owner;
    final AtomicBoolean result;

    BooleanValueTask(BooleanVariable owner, AtomicBoolean result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // When the SDK is disabled or not yet set up, the task returns early and result keeps
        // whatever the caller put in it.
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Feature flag read while disabled: " + owner.name)) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Feature flag read before setup: " + owner.name);
            return;
        }
        Boolean value = Apptimize.manager.getCore().getVariableValue(ApptimizeVar.createBoolean(owner.name, false));
        // A null value leaves result unchanged, so the caller's initial value stands in for it.
        if (value != null) {
            result.set(value);
        }
    }
}
