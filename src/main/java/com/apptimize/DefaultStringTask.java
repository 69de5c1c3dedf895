/*
 * Builds a string variable from the variable's name and default and stores the core's value for it
 * into the shared reference. When the guard reports the SDK disabled, or setup has not run, it
 * first logs and returns, leaving the reference unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * StringVariable's body: reads a string variable with its default.
 */
final class DefaultStringTask extends BaseTask {
    final StringVariable variable;
    final AtomicReference<String> result;

    DefaultStringTask(StringVariable variable, AtomicReference<String> result) {
        this.variable = variable;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Variable read while disabled: " + variable.varName)) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Variable read before setup: " + variable.varName);
            return;
        }
        // A new variable object is built on every run.
        result.set(Apptimize.manager.getCore().getVariableValue(
                ApptimizeVar.createString(variable.varName, variable.defaultValue)));
    }
}
