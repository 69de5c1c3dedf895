/*
 * Returns a String by letting a DefaultStringTask update a holder seeded with defaultValue on the
 * calling thread; if the task sets nothing, the default, possibly null, comes back.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariable extends Variable<String> {
    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariable(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(defaultValue);
        TaskDispatcher.runOnCallingThread(new DefaultStringTask(this, result));
        return result.get();
    }
}
