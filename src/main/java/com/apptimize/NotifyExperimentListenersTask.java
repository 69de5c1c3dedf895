/*
 * Runs the experiment-listener loop through Logger.runSafely under the ExperimentManager log tag,
 * and gives the loop task access to the manager.
 */
package com.apptimize;

class NotifyExperimentListenersTask extends BaseTask {
    final ExperimentManager manager;
    
    NotifyExperimentListenersTask(final ExperimentManager manager) {
        super();
        this.manager = manager;
    }
    
    @Override
    public void run() {
        Logger.runSafely(ExperimentManager.LOG_TAG, new NotifyExperimentListenersLoopTask(this));
    }
}
