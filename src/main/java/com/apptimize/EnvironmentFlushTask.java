package com.apptimize;

class EnvironmentFlushTask extends BaseTask {
    final ExperimentRunner owner;
    final ScopedTaskRunner env;

    EnvironmentFlushTask(ExperimentRunner owner, ScopedTaskRunner env) {
        this.owner = owner;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getResolver().isEnabled()) {
            return;
        }
        if (owner.reporter != null) {
            owner.reporter.flush();
        }
    }
}
