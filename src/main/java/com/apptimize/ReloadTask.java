/*
 * Asks the loader fixed at construction to reload when the task runs.
 */
package com.apptimize;

class ReloadTask extends BaseTask {
    final ExperimentLoader owner;

    ReloadTask(ExperimentLoader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reload();
    }
}
