/*
 * Records the outcome of uploading a batch of JSON records on the uploader, after making sure the
 * uploader's handler exists. The connection is passed along unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class EntryUploadTask extends BaseTask {
    final EventUploader uploader;
    final List<JSONObject> records;
    final HttpURLConnection response;

    EntryUploadTask(EventUploader uploader, List<JSONObject> records, HttpURLConnection response) {
        this.uploader = uploader;
        this.records = records;
        this.response = response;
    }

    @Override
    public void run() {
        uploader.ensureHandler();
        uploader.recordUpload(records, response);
    }
}
