/*
 * A task whose run only runs the given callback task; the StateManager it holds is not read by
 * run.
 */
package com.apptimize;

// Runs the load callback once the restored state is in place.
class ResumeTask extends BaseTask {
    final StateManager processor;
    final BaseTask onComplete;

    ResumeTask(StateManager processor, BaseTask onComplete) {
        this.processor = processor;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        onComplete.run();
    }
}
