/*
 * Bundles everything processStoredMetadata needs, then runs it followed by the completion task, on
 * whichever thread runs this task.
 */
package com.apptimize;

import java.util.Set;

// Evaluates the stored metadata again (after preprocessing), then runs the load callback.
class ProcessStateTask extends BaseTask {
    final StateManager processor;
    final StoredMetadata metadata;
    final ResultsSnapshot results;
    final StateEntry entry;
    final Set<Long> ids;
    final EvalContext context;
    final BaseTask onComplete;

    ProcessStateTask(StateManager processor, StoredMetadata metadata, ResultsSnapshot results, StateEntry entry,
                     Set<Long> ids, EvalContext context, BaseTask onComplete) {
        this.processor = processor;
        this.metadata = metadata;
        this.results = results;
        this.entry = entry;
        this.ids = ids;
        this.context = context;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        // onComplete runs only after processing returns normally; if processStoredMetadata throws,
        // onComplete is not run.
        processor.processStoredMetadata(metadata, results, entry, ids, context);
        onComplete.run();
    }
}
