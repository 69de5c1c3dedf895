package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's scheduling services and the id of the settings it runs with (ScopedTaskRunner.getSettings()).
 * Stored experiment state made under another id is processed again (StateEntry's version).
 */
class Settings {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Long id;

    Settings(Long id) {
        this.id = id;
    }

    /** A scheduler that runs the task once after the delay it is given. */
    DelayedScheduler createScheduler(BaseTask task) {
        return new DelayedScheduler(scheduler, task);
    }

    Long getId() {
        return id;
    }

    // Experiment ids that this process forces in the stored experiment state (ExperimentManager.storeProcessForcedIds()).
    private final java.util.Set<Long> forcedIds = new java.util.concurrent.CopyOnWriteArraySet<Long>();

    java.util.Set<Long> getForcedIds() {
        return forcedIds;
    }

    /**
     * Runs the task on the pool once it owns the TaskDispatcher, as the app's calls to the SDK do; a failure is
     * logged. Taking the dispatcher before the ExperimentManager's lock, in the order that the app's calls take
     * them, keeps a listener that holds the lock and hands work to the main thread from deadlocking with them.
     */
    void dispatch(ExecutorService pool, final BaseTask task) {
        pool.execute(new ThreadRunnable(new BaseTask() {
            @Override
            public void run() {
                TaskDispatcher.runOnCallingThread(task);
            }
        }));
    }
}
