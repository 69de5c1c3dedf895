/*
 * Bridges the dispatcher's start call and its worker thread through a one-shot latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * The body of TaskDispatcher's worker thread: records the thread, signals that it started, then runs the loop.
 */
final class LatchRunnable implements Runnable {
    final TaskDispatcher owner;
    final CountDownLatch started;

    LatchRunnable(TaskDispatcher owner, CountDownLatch started) {
        this.owner = owner;
        this.started = started;
    }

    @Override
    public void run() {
        // The thread id and running flag are set before countDown, so a thread waiting on the
        // latch sees both once it wakes.
        owner.workerThreadId = Thread.currentThread().getId();
        owner.running = true;
        started.countDown();
        // workerLoop runs on this thread until it returns; the latch has already been released by
        // then.
        owner.workerLoop();
    }
}
