package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringValueVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new StringValueTask(this, result));
        return result.get();
    }
}
