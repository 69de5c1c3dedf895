package com.apptimize;

// On the main thread: tells the config listeners the new results.
class NotifyResultsDispatchTask extends BaseTask {
    final StateManager processor;
    final ResultsSnapshot newResultsV3;

    NotifyResultsDispatchTask(StateManager processor, ResultsSnapshot newResultsV3) {
        this.processor = processor;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Logger.runSafely(StateManager.className, new NotifyResultsListenersTask(this));
    }
}
