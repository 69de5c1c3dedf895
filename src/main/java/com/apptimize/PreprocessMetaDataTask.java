package com.apptimize;

final class PreprocessMetaDataTask extends BaseTask {
    final PreprocessorList preprocessors;
    final BaseTask completionCallback;
    final BaseEvent metaData;
    
    PreprocessMetaDataTask(final PreprocessorList preprocessors, final BaseTask completionCallback, final BaseEvent metaData) {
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
            if (!BaseEvent3.debugMode) {
                return;
            }
        }
        ((EventListener)this.preprocessors.head()).onEventAdded(this.metaData, StateManager.buildTask(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
}
