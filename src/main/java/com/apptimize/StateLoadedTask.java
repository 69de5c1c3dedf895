package com.apptimize;

/** Runs when ExperimentManager's experiment state has been loaded again: updates the exposures and results, then the next step. */
class StateLoadedTask extends BaseTask {
    final ExperimentManager manager;
    final boolean attributesChanged;
    final ResultsSnapshot results;
    final BaseTask next;

    StateLoadedTask(ExperimentManager manager, boolean attributesChanged, ResultsSnapshot results, BaseTask next) {
        this.manager = manager;
        this.attributesChanged = attributesChanged;
        this.results = results;
        this.next = next;
    }

    @Override
    public void run() {
        manager.onStateLoaded(attributesChanged, results);
        next.run();
    }
}
