package com.apptimize;

import java.util.Set;

class ProcessNewMetaDataTask extends BaseTask {
    final int sequenceNumber;
    final StateEntry newMetaMetaData;
    final Event newMetaData;
    final RefreshMetadata previousResultsV3;
    final Set variantsForced;
    final EvalContext filterState;
    final MetaDataProcessor processor;
    ProcessNewMetaDataTask(MetaDataProcessor processor, final int sequenceNumber, final StateEntry newMetaMetaData, final Event newMetaData, final RefreshMetadata previousResultsV3, final Set variantsForced, final EvalContext filterState) {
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
        if (currentEntry != null && currentEntry.getHeader().getSequenceNumber() > this.sequenceNumber
                && currentEntry.getName() != null && ApptimizeUtils.getDefaultName().equals(currentEntry.getName())) {
            return;
        }
        processor.activeState.update(this.newMetaMetaData);
        processor.dispatchEvent(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.filterState.withSequenceNumber(this.sequenceNumber));
    }
}
