/*
 * Reads one integer variable and writes it into the caller's AtomicInteger. It returns early,
 * leaving result unchanged, when the guard reports the SDK disabled or the manager isn't set up
 * yet. Otherwise it asks the core for the value of a variable registered with the owner's name and
 * default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntVariable's body: reads an integer variable, keeping its default when there is no value.
 */
final class IntValueTask extends BaseTask {
    final IntVariable owner;
    final AtomicInteger result;

    IntValueTask(IntVariable owner, AtomicInteger result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Variable read while disabled: " + owner.varName)) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Variable read before setup: " + owner.varName);
            return;
        }
        Object value = Apptimize.manager.getCore().getVariableValue(
                ApptimizeVar.createInteger(owner.varName, owner.defaultValue));
        // A value that is not a Number, null included, leaves result as the caller last set it.
        if (value instanceof Number) {
            // whole numbers from the server's JSON arrive as Long
            result.set(((Number) value).intValue());
        }
    }
}
