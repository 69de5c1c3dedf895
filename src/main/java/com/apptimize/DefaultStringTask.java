package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * StringVariable's body: reads a string variable with its default.
 */
final class DefaultStringTask extends BaseTask {
    final StringVariable owner;
    final AtomicReference<String> result;

    DefaultStringTask(StringVariable owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.isLogEnabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "Variable read while disabled: " + owner.varName)) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, "Variable read before setup: " + owner.varName);
            return;
        }
        result.set(Apptimize.manager.getCore().getVariableValue(
                ApptimizeVar.createString(owner.varName, owner.defaultValue)));
    }
}
