/*
 * Flushes the runner's reporter, but only when this process's sync hub is primary and a reporter
 * is set; otherwise run does nothing.
 */
package com.apptimize;

class EnvironmentFlushTask extends BaseTask {
    final ExperimentRunner runner;
    final ScopedTaskRunner runtime;

    EnvironmentFlushTask(ExperimentRunner runner, ScopedTaskRunner runtime) {
        this.runner = runner;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        if (!runtime.getSyncHub().isPrimary()) {
            return;
        }
        if (runner.reporter != null) {
            runner.reporter.flush();
        }
    }
}
