package com.apptimize;

/** The first step of the metadata preprocessing, beside the StatsRecorder that the processing fills; it passes the metadata on. */
class StatsPreprocessor implements MetadataPreprocessor {
    final StatsRecorder recorder;

    StatsPreprocessor(StatsRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void preprocessStored(StoredMetadata metadata, BaseTask next) {
        next.run();
    }

    @Override
    public void preprocessNew(StoredMetadata metadata, BaseTask next) {
        next.run();
    }
}
