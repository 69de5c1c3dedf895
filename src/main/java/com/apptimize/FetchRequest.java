/*
 * start queues one FetchUrlTask per URL on the manager's executor. Every task gets a
 * FetchCompletionListener that shares one countdown of the URLs still pending, plus the final
 * callback and the failure policy. An empty set skips downloading and completes the callback at
 * once through the listener's completion notifier.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// Downloads a set of id lists in parallel and runs the callback when all are in.
class FetchRequest {
    final IdListPreprocessor listener;
    private final Set<String> urls;
    private final BaseTask callback;
    private final FailurePolicy failurePolicy;

    FetchRequest(IdListPreprocessor listener, Set<String> urls, BaseTask callback, FailurePolicy failurePolicy) {
        this.listener = listener;
        this.urls = urls;
        this.callback = callback;
        this.failurePolicy = failurePolicy;
    }

    void start() {
        // With no URLs no task would ever count down, so without this the callback would never
        // run.
        if (urls.isEmpty()) {
            listener.completionNotifier.complete(callback);
            return;
        }
        // One counter is shared by all the listeners, starting for example at 3 for three URLs.
        AtomicInteger remaining = new AtomicInteger(urls.size());
        for (String url : urls) {
            listener.manager.executor.execute(new FetchUrlTask(listener.manager.downloader, url,
                new FetchCompletionListener(this, remaining, callback, failurePolicy)));
        }
    }
}
