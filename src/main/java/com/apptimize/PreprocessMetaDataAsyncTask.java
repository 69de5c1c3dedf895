/*
 * Drives one step of a preprocessor chain for newly received metadata. The head preprocessor's
 * preprocessNew gets the metadata plus a follow-up task, built by StateManager, that repeats this
 * step on the tail. A null list marks the end of the chain, where the completion callback runs.
 */
package com.apptimize;

final class PreprocessMetaDataAsyncTask extends BaseTask {
    final PreprocessorList preprocessors;
    final BaseTask completionCallback;
    final StoredMetadata metaData;
    
    PreprocessMetaDataAsyncTask(final PreprocessorList preprocessors, final BaseTask completionCallback, final StoredMetadata metaData) {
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
        this.preprocessors.head().preprocessNew(this.metaData, StateManager.buildPreprocessNewTask(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
}
