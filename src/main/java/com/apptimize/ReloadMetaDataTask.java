package com.apptimize;

class ReloadMetaDataTask extends BaseTask {
    final Event metaData;
    final String urlHash;
    final String etag;
    final boolean force;
    final ExperimentManager manager;
    
    ReloadMetaDataTask(final ExperimentManager manager, final Event metaData, final String urlHash, final String etag, final boolean force) {
        super();
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }
    
    @Override
    public void run() {
        this.manager.recordEventNow(this.metaData, this.urlHash, this.etag, this.force);
    }
}
