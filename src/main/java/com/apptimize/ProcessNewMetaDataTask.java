package com.apptimize;

import java.util.Set;

class ProcessNewMetaDataTask extends BaseTask {
    final int sequenceNumber;
    final StateEntry newMetaMetaData;
    final Metadata newMetaData;
    final ResultsSnapshot previousResultsV3;
    final Set variantsForced;
    final EvalContext filterState;
    final StateManager processor;
    ProcessNewMetaDataTask(StateManager processor, final int sequenceNumber, final StateEntry newMetaMetaData, final Metadata newMetaData, final ResultsSnapshot previousResultsV3, final Set variantsForced, final EvalContext filterState) {
        super();
        this.processor = processor;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }
    
    @Override
    public void run() {
        final StateEntry currentEntry = processor.getCurrentEvent();
        // Skip if a newer entry with the default name is already active
        if (currentEntry != null && currentEntry.getEvent().getRevision() > this.sequenceNumber
                && currentEntry.getName() != null && MiscUtils.getDefaultName().equals(currentEntry.getName())) {
            return;
        }
        processor.activeState.set(this.newMetaMetaData);
        processor.dispatchEvent(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.filterState.withRevision(this.sequenceNumber));
    }
}
