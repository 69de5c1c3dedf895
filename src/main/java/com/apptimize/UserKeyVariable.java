/*
 * get() returns what the task stored by the time runOnCallingThread returns, or null if the task
 * skipped.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class UserKeyVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new UserKeyReadTask(this, result));
        return result.get();
    }
}
