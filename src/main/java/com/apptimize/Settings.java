package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's scheduling services and the id of the settings it runs with (ScopedTaskRunner.getConfig()).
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

    // Experiment ids that this process pins in the stored experiment state (ExperimentManager.h()).
    private final java.util.Set<Long> pinnedIds = new java.util.concurrent.CopyOnWriteArraySet<Long>();

    java.util.Set<Long> getPinnedIds() {
        return pinnedIds;
    }

    /** Runs the task on the pool; a failure is logged. */
    void dispatch(ExecutorService pool, BaseTask task) {
        pool.execute(new ThreadRunnable(task));
    }
}
