/*
 * Reads owner.task when run is called, not at construction, and runs it on the calling thread.
 */
package com.apptimize;

// The body of a RunOnThreadTask: runs its task.
class RunOnThreadBody extends BaseTask {
    final RunOnThreadTask owner;

    RunOnThreadBody(RunOnThreadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.task.run();
    }
}
