/*
 * Each call to start spawns a separate thread, which runs the task through RunOnThreadTask
 * together with this runner.
 */
package com.apptimize;

// Runs a task on a new background thread, logging what it throws.
class BackgroundRunner {
    static final String LOG_TAG = BackgroundRunner.class.getSimpleName();

    void start(BaseTask task) {
        new Thread(new RunOnThreadTask(this, task)).start();
    }
}
