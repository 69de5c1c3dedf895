package com.apptimize;

class EnvironmentFlushTask extends ApptimizeConfig {
    final ExperimentRunner owner;
    final Analytics env;

    EnvironmentFlushTask(ExperimentRunner owner, Analytics env) {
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
