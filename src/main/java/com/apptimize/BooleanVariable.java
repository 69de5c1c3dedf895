/*
 * Reads a Boolean by handing this object and a holder that starts at false to a BooleanValueTask
 * run on the calling thread, then returning the holder's value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariable extends Variable<Boolean> {
    final String name;
    final ApptimizeOptions options;

    BooleanVariable(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {
        AtomicBoolean result = new AtomicBoolean(false);
        TaskDispatcher.runOnCallingThread(new BooleanValueTask(this, result));
        return result.get();
    }
}
