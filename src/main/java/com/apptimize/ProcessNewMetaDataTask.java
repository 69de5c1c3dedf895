/*
 * Applies a new metadata revision to the StateManager unless a newer one is already active. It
 * makes the given StateEntry the active state, then has the processor evaluate the metadata
 * against the previous results, the forced variants and an evaluation context tagged with this
 * revision.
 */
package com.apptimize;

import java.util.Set;

class ProcessNewMetaDataTask extends BaseTask {
    final int revision;
    final StateEntry newStateEntry;
    final Metadata newMetaData;
    final ResultsSnapshot previousResults;
    final Set<Long> variantsForced;
    final EvalContext evaluationContext;
    final StateManager processor;
    ProcessNewMetaDataTask(StateManager processor, final int revision, final StateEntry newStateEntry, final Metadata newMetaData, final ResultsSnapshot previousResults, final Set<Long> variantsForced, final EvalContext evaluationContext) {
        super();
        this.processor = processor;
        this.revision = revision;
        this.newStateEntry = newStateEntry;
        this.newMetaData = newMetaData;
        this.previousResults = previousResults;
        this.variantsForced = variantsForced;
        this.evaluationContext = evaluationContext;
    }
    
    @Override
    public void run() {
        // Example: if the current entry has revision 5 and the default name, a task for revision 4
        // returns early, while a task for revision 5 proceeds because the check is strictly
        // greater.
        final StateEntry currentEntry = processor.getCurrentEntry();
        // Skip if a newer entry with the default name is already active
        if (currentEntry != null && currentEntry.getMetadata().getRevision() > this.revision
                && currentEntry.getName() != null && MiscUtils.getDefaultName().equals(currentEntry.getName())) {
            return;
        }
        processor.activeState.set(this.newStateEntry);
        processor.processMetadata(this.newMetaData, this.previousResults, this.newStateEntry, this.variantsForced, this.evaluationContext.withRevision(this.revision));
    }
}
