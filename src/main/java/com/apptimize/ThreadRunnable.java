package com.apptimize;

final class ThreadRunnable implements Runnable {
    final BaseTask r;

    ThreadRunnable(BaseTask r) {
        this.r = r;
    }

    @Override
    public void run() {
        Logger.runSafely(AppEnvironment.logTag, r);
    }
}
