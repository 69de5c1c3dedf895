/*
 * reload() queues an ExperimentSyncTask on the executor, while refresh() runs one on the calling
 * thread. tryLoad sends the cached ETag only when the cached entry came from this URL, judged by a
 * hash of the URL string. New metadata first updates the crash guard's remote sets on this thread
 * and is then queued for the manager; fallback does the same with the cached copy. finish()
 * schedules at most one poll.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches the experiment metadata from the server URL and hands it to the ExperimentManager: two tries,
// then the cached copy. The stored ETag goes out as If-None-Match; a 304 keeps the cached metadata.
// After each round the next poll is scheduled.
class ExperimentLoader {
    static final String LOG_TAG = ExperimentLoader.class.getSimpleName();

    private final ExperimentManager manager;
    private final ScopedTaskRunner env;
    private final String url;
    /**
     * Zero or below turns polling off: finish() then schedules nothing.
     */
    private final long pollIntervalMs;
    private final ScheduledExecutorService executor;
    /**
     * finish() schedules only while this is null, and this class never sets it back to null.
     */
    ScheduledFuture<?> pendingTask;

    ExperimentLoader(ExperimentManager manager, ScopedTaskRunner env, String url, long pollIntervalMs,
                     ScheduledExecutorService executor) {
        this.manager = manager;
        this.env = env;
        this.url = url;
        this.pollIntervalMs = pollIntervalMs;
        this.executor = executor;
    }

    // Fetches the metadata now, on the loader's executor.
    synchronized void reload() {
        executor.execute(new ExperimentSyncTask(this, env));
    }

    // Runs the scheduled poll.
    void refresh() {
        new ExperimentSyncTask(this, env).run();
    }

    private String urlHash() {
        // Integer.toHexString prints a negative hash as unsigned, so there is never a minus sign;
        // e.g. "ab" hashes to 97*31+98 = 3105, giving "c21". Different URLs can share a hash.
        return Integer.toHexString(url.hashCode());
    }

    // One try: true if the server answered with new metadata or with 304 Not Modified.
    boolean tryLoad() {
        StateEntry cached = manager.getCurrentEntry();
        // The ETag is sent only when the cached entry's URL hash matches, so a different URL
        // always gets a full download.
        String etag = cached != null && urlHash().equals(cached.getUrlHash()) ? cached.getEtag() : null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int code = connection.getResponseCode();
            // A 304 applies nothing and still counts as success.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.debug(LOG_TAG, url);
                return true;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn(LOG_TAG, url + " " + code);
                return false;
            }
            String body = read(connection.getInputStream());
            Metadata metadata = Metadata.fromJson(new JSONObject(body), env);
            applyRemoteSets(metadata);
            // applyMetadata only queues the work on the manager's executor, so true means the
            // download parsed, not that it is applied yet; force is false.
            manager.applyMetadata(metadata, urlHash(), connection.getHeaderField("ETag"), false);
            return true;
        } catch (IOException e) {
            Logger.warn(LOG_TAG, url, e);
            return false;
        } catch (JSONException e) {
            Logger.error(LOG_TAG, url, e);
            return false;
        } catch (ConditionException e) {
            Logger.error(LOG_TAG, url, e);
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early 304 and non-200 returns.
                connection.disconnect();
            }
        }
    }

    // Both tries failed: go on with the cached metadata, if any.
    void fallback() {
        StateEntry cached = manager.getCurrentEntry();
        // instanceof also rejects a null metadata; the cached entry's own URL hash and ETag are
        // passed on, not this loader's.
        if (cached != null && cached.getMetadata() instanceof Metadata) {
            applyRemoteSets((Metadata) cached.getMetadata());
            manager.applyMetadata((Metadata) cached.getMetadata(), cached.getUrlHash(), cached.getEtag(), false);
        }
    }

    // The server's kill-switch lists in the metadata go to the crash-loop guard (set while the SDK is enabled).
    private static void applyRemoteSets(Metadata metadata) {
        CrashGuard guard = Apptimize.guard;
        if (guard != null) {
            guard.applyRemoteSets(metadata.getPayload());
        }
    }

    // Schedules the next poll.
    synchronized void finish() {
        // Schedules one poll pollIntervalMs later, e.g. 60000 runs it one minute after this call;
        // nothing in this method repeats it.
        if (pendingTask == null && pollIntervalMs > 0) {
            pendingTask = executor.schedule(new RefreshScheduler(this).task(), pollIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 4 KB chunks until read returns -1, then decodes all bytes at once as UTF-8, so
            // a multi-byte character split across chunks stays intact.
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
