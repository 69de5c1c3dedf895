/*
 * Returns an Integer by letting an IntValueTask update a holder seeded with defaultValue on the
 * calling thread; if the task leaves the holder alone, the default comes back.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariable extends Variable<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariable(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        AtomicInteger result = new AtomicInteger(defaultValue);
        TaskDispatcher.runOnCallingThread(new IntValueTask(this, result));
        return result.get();
    }
}
