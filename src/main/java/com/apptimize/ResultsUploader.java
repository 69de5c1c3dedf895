/*
 * Coalesces upload requests on one scheduler thread, keeping only the soonest pending run. When
 * that run fires, it proceeds only in the primary process and with a manager set. The long upload
 * method does the network work itself. It serialises everything into one JSON body and POSTs it
 * synchronously on the caller's thread.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The uploader: schedules the uploads that ExperimentManager runs (in the primary process), and POSTs the
// stored events with the results to the server's upload URL.
class ResultsUploader {
    static final String TAG = ResultsUploader.class.getSimpleName();
    /**
     * This is the wait upload() asks for, so calls made within ten seconds of each other share one
     * run.
     */
    static final long UPLOAD_DELAY_MS = 10000L;

    /**
     * Written by setManager and read by runUpload, both under this object's lock.
     */
    private ExperimentManager manager;

    private final String uploadUrl;
    private final ScopedTaskRunner runtime;
    private final ResultsStore results;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending;
    private boolean stopped;

    ResultsUploader(String uploadUrl, ScopedTaskRunner runtime, ResultsStore results) {
        this.uploadUrl = uploadUrl;
        this.runtime = runtime;
        this.results = results;
    }

    /** Sets the manager whose uploads this runs. */
    synchronized void setManager(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Schedules an upload after the upload delay, unless one is due sooner. */
    void upload() {
        schedule(UPLOAD_DELAY_MS);
    }

    /** Schedules an upload now. */
    void schedule() {
        schedule(0L);
    }

    private synchronized void schedule(long delayMs) {
        if (stopped) {
            return;
        }
        // A pending run due no later than the request is kept. For example, with 3 s left,
        // upload() asking for 10 s keeps it, while schedule() asking for 0 cancels it and runs at
        // once. A run already executing has zero or negative delay, so a request made during it
        // schedules nothing new.
        if (pending != null && !pending.isDone()) {
            if (pending.getDelay(TimeUnit.MILLISECONDS) <= delayMs) {
                return;
            }
            // cancel(false) never interrupts a run that has already started.
            pending.cancel(false);
        }
        pending = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                runUpload();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void runUpload() {
        ExperimentManager manager;
        // Only the read is locked, so a long upload does not block setManager or scheduling.
        synchronized (this) {
            manager = this.manager;
        }
        if (manager != null && runtime.getSyncHub().isPrimary()) {
            Logger.runSafely(TAG, new Runnable() {
                @Override
                public void run() {
                    manager.uploadResults();
                }
            });
        }
    }

    synchronized void stop() {
        stopped = true;
        // A shut-down executor rejects new tasks, so schedule checks stopped first.
        scheduler.shutdown();
    }

    /**
     * POSTs the stored events with the results; returns the connection, whose headers the event queue
     * reads, when the server accepted them, else null.
     */
    HttpURLConnection upload(List<?> summaries, StateEntry entry, ResultsSnapshot metadata,
                             Map<String, Object> attributes, Map<String, Object> flags, long uploadedVersion,
                             List<JSONObject> events, Snapshot snapshot) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("summaries", new JSONArray(summaries));
            body.put("state", entry.getRawMap());
            body.put("enrolled", new JSONArray(snapshot == null ? null : snapshot.getEnrolledIds()));
            body.put("metadata", metadata.toJson());
            body.put("results", results.toJson());
            body.put("uploadedVersion", uploadedVersion);
            body.put("attributes", new JSONObject(attributes));
            body.put("flags", new JSONObject(flags));
            body.put("events", new JSONArray(events));
            // The length counts UTF-8 bytes, not characters, because fixed-length streaming
            // requires exactly that many bytes to be written.
            byte[] bytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 500, counts as refused.
            if (code < 200 || code >= 300) {
                Logger.warn(TAG, "Upload refused with HTTP " + code);
                connection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is read to its end and discarded, while the headers stay readable on
                // the returned connection.
                byte[] buffer = new byte[4096];
                while (in.read(buffer) != -1) {
                    // the response body is not used
                }
            } finally {
                in.close();
            }
            // The connection is returned without being disconnected, so the caller owns closing
            // it.
            return connection;
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "Upload failed", e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
