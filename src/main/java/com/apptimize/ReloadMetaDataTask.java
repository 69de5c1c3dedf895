/*
 * Defers a metadata apply: on run, it passes the stored metadata, URL hash, ETag and force flag
 * straight to the manager's applyMetadataNow, on whichever thread executes the task.
 */
package com.apptimize;

class ReloadMetaDataTask extends BaseTask {
    final Metadata metaData;
    final String urlHash;
    final String etag;
    final boolean force;
    final ExperimentManager manager;
    
    ReloadMetaDataTask(final ExperimentManager manager, final Metadata metaData, final String urlHash, final String etag, final boolean force) {
        super();
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }
    
    @Override
    public void run() {
        this.manager.applyMetadataNow(this.metaData, this.urlHash, this.etag, this.force);
    }
}
