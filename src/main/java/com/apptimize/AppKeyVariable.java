/*
 * get counts on runOnCallingThread finishing the task before it returns; when the task returns
 * early, get returns null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeyVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new AppKeyReadTask(this, result));
        return result.get();
    }
}
