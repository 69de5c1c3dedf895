/*
 * Runnable wrapper that runs a BaseTask through Logger.runSafely, using the app environment's log
 * tag.
 */
package com.apptimize;

final class ThreadRunnable implements Runnable {
    final BaseTask task;

    ThreadRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.runSafely(AppEnvironment.logTag, task);
    }
}
