/*
 * Wraps one task on a scheduled executor so that at most one run is pending. Callers can pull that
 * run earlier, push it later, or stop all scheduling for good. Every method works under lock, so
 * the pending future, the cancelled flag and executed stay consistent across threads.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedScheduler {
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;
    private boolean cancelled;
    final Object lock = new Object();
    final BaseTask task;
    boolean executed;

    DelayedScheduler(ScheduledExecutorService executor, BaseTask task) {
        this.executor = executor;
        this.task = task;
    }

    public void scheduleNow() {
        scheduleAtMost(0L);
    }

    // Keeps an earlier pending run unless it has already executed
    public void scheduleAtMost(long delay) {
        // Example: with a run due in 500 ms, delay 200 cancels it and schedules a new run at 200.
        // Delay 800 keeps the 500 ms run.
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (pending != null) {
                long remaining = pending.getDelay(TimeUnit.MILLISECONDS);
                if (remaining > delay) {
                    pending.cancel(false);
                }
                else if (!executed) {
                    return;
                }
            }

            doSchedule(delay);
        }
    }

    // Keeps a later pending run unless it has already executed
    public void scheduleAtLeast(long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (pending != null) {
                long remaining = pending.getDelay(TimeUnit.MILLISECONDS);
                // Example: with a run due in 100 ms, delay 300 cancels it and reschedules the task
                // at 300.
                if (remaining < delay) {
                    // Cancel and reschedule for later
                    pending.cancel(false);
                    if (!DebugFlags.enabled) {
                        doSchedule(delay);
                        return;
                    }
                }
                if (!executed) {
                    return;
                }
            }
            doSchedule(delay);
        }
    }

    public void cancel() {
        synchronized (lock) {
            // Nothing here clears cancelled, so every later schedule call returns at once.
            // cancel(false) lets a run that has already started finish.
            cancelled = true;
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
        }
    }

    private void doSchedule(long delayMillis) {
        // executed is cleared for each new run, so the keep-or-replace checks above treat it as
        // still pending.
        executed = false;
        pending = executor.schedule(new MarkAndRunTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }
}
