/*
 * Holds a StateManager and a results snapshot and, when run, passes itself to a
 * NotifyResultsListenersTask executed through Logger.runSafely, which reads both fields.
 */
package com.apptimize;

// On the main thread: tells the config listeners the new results.
class NotifyResultsDispatchTask extends BaseTask {
    final StateManager processor;
    /**
     * These are the results the listeners are told about; they are fixed when the task is
     * constructed.
     */
    final ResultsSnapshot newResults;

    NotifyResultsDispatchTask(StateManager processor, ResultsSnapshot newResults) {
        this.processor = processor;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        Logger.runSafely(StateManager.className, new NotifyResultsListenersTask(this));
    }
}
