/*
 * Runs a CustomerUserIdReadTask and returns what it stored, which stays null when the task returns
 * early.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CustomerUserIdVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new CustomerUserIdReadTask(this, result));
        return result.get();
    }
}
