/*
 * Runs one FetchUrlTask's download on a worker thread. It reports either the parsed id set or the
 * failure to the task's callback, never both.
 */
package com.apptimize;

import java.io.IOException;
import java.util.Set;

// Downloads the id list of a FetchUrlTask and hands the outcome to its callback.
class FetchUrlRunner extends BaseTask {
    final FetchUrlTask task;

    FetchUrlRunner(FetchUrlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Set<String> ids;
        try {
            ids = task.downloader.fetch(task.url);
        } catch (IOException e) {
            Logger.warn(IdListDownloader.LOG_TAG, task.url, e);
            task.callback.onFetchFailed(task.url);
            return;
        }
        task.callback.onFetchComplete(task.url, ids);
    }
}
