package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class EntryUploadTask extends BaseTask {
    final EventUploader uploader;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    EntryUploadTask(EventUploader uploader, List postedEntries, HttpURLConnection httpURLConnection) {
        this.uploader = uploader;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        uploader.ensureHandler();
        uploader.uploadEvents(postedEntries, httpURLConnection);
    }
}
