/*
 * Keeps at most one drain loop on the executor, which polls tasks in FIFO order until the queue is
 * empty. The draining flag, guarded by this, decides whether add has to start a new loop.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/** Runs the added tasks one after another, in order, on the executor. */
class TaskQueue {
    private final Executor executor;
    private final Queue<BaseTask> tasks = new LinkedList<BaseTask>();
    private boolean draining;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    void add(BaseTask task) {
        synchronized (this) {
            tasks.add(task);
            if (draining) {
                return;
            }
            // Set under the lock, so two concurrent adds cannot both start a drain loop.
            draining = true;
        }
        // Submitted outside the lock, so the executor is never called while holding it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            BaseTask task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    // Cleared under the same lock as the empty poll. An add racing with the end of
                    // a loop either lands before the poll or sees draining false and starts a new
                    // loop.
                    draining = false;
                    return;
                }
            }
            // Runs outside the lock, so a task can call add without blocking; that add only
            // enqueues, because draining is still true.
            Logger.runSafely(ActivityBridge.tag, task);
        }
    }
}
