/*
 * runningThread is volatile, so threads other than the runner see the assignment.
 */
package com.apptimize;

// A runnable queued for a worker; TrackedRunnable runs it and records the thread that runs it.
class QueuedRunnable {
    final Runnable runnable;
    volatile Thread runningThread;

    QueuedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
}
