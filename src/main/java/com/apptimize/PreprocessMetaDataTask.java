package com.apptimize;

/**
 * Drives one step of a preprocessor chain for stored metadata. The head preprocessor's
 * preprocessStored gets the metadata plus a follow-up task, built by StateManager, that repeats
 * this step on the tail. A null list marks the end of the chain, where the completion callback
 * runs.
 */
final class PreprocessMetaDataTask extends BaseTask {
    final PreprocessorList preprocessors;
    final BaseTask completionCallback;
    final StoredMetadata metaData;
    
    PreprocessMetaDataTask(final PreprocessorList preprocessors, final BaseTask completionCallback, final StoredMetadata metaData) {
        super();
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }
    
    @Override
    public void run() {
        invokeNext: {
            if (this.preprocessors != null) {
                break invokeNext;
            }
            this.completionCallback.run();
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        this.preprocessors.head().preprocessStored(this.metaData, StateManager.buildPreprocessStoredTask(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
}
