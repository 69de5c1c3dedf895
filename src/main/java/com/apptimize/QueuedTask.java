/*
 * done is volatile, so a change to it is visible across threads without locking.
 */
package com.apptimize;

/**
 * A task waiting in TaskDispatcher's worker queue.
 */
final class QueuedTask {
    final TaskDispatcher owner;
    final BaseTask task;
    volatile boolean done;

    QueuedTask(TaskDispatcher owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }
}
