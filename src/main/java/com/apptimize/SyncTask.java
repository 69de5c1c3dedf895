/*
 * Pairs a task with the flag the waiting sender checks.
 */
package com.apptimize;

/**
 * A task handed to the looper thread, whose sender waits on it until done.
 */
final class SyncTask {
    final BaseTask task;
    /**
     * Starts false; the sender keeps waiting while it stays false.
     */
    boolean done;

    SyncTask(BaseTask task) {
        this.task = task;
    }
}
