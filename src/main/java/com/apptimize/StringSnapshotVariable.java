package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringSnapshotVariable extends Variable<String> {
    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(null);
        TaskDispatcher.runOnCallingThread(new StringSnapshotTask(this, result));
        return result.get();
    }
}
