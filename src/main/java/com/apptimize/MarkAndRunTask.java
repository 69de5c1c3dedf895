/*
 * Records, under the scheduler's lock, that the delayed work has started, then runs the
 * scheduler's task outside that lock.
 */
package com.apptimize;

class MarkAndRunTask extends BaseTask {
    final DelayedScheduler scheduler;
    MarkAndRunTask(final DelayedScheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }
    
    @Override
    public void run() {
        synchronized (this.scheduler.lock) {
            this.scheduler.executed = true;
        }
        this.scheduler.task.run();
    }
}
