package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class NullableStringVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new NullStringTask(this, result));
        return result.get();
    }
}
