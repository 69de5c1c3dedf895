/*
 * record appends a line to the current trace only while diagnosticsVersion and current are both
 * set. While flushPending is set it submits at most one flush task to the shared executor, and log
 * also writes the text to the verbose log. Tracer is the hook that follows each task run.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

// Diagnostics mode: while diagnosticsVersion is set, stack samples and notes go to a trace writer that is flushed in the background.
class Diagnostics {
    static final String TAG = Diagnostics.class.getSimpleName();

    // Null while diagnostics are off.
    static volatile String diagnosticsVersion;
    // Milliseconds between stack samples of the ANR watchdog; 0 keeps the watchdog's own interval.
    static int pollInterval;
    // Follows the SDK's task runs; null while nothing follows them.
    static Tracer tracer;
    // The open trace, or null.
    static volatile Diagnostics current;

    final Writer writer;
    /**
     * Set under the writer's lock when a flush task is submitted; while it is true, further writes
     * add no new task.
     */
    volatile boolean flushPending;

    Diagnostics(Writer writer) {
        this.writer = writer;
    }

    // Hears each task, callback and runnable that the SDK runs.
    interface Tracer {
        void beforeRun(BaseTask task);

        void beforeHandlerRun(BaseTask task);

        void afterRun();

        void begin(ActivityCallback callback);

        void end();

        void beginTask(ActivityCallback callback);

        void beginRunnable(Runnable runnable);

        void endTask();
    }

    static String identify(Object object) {
        // Example: a plain Object with identity hash 0x1b6d3586 gives java.lang.Object@1b6d3586.
        return object.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(object));
    }

    static void record(String text) {
        // current is read once, so the check and the write use the same trace even if another
        // thread changes it.
        Diagnostics diagnostics = current;
        if (diagnosticsVersion == null || diagnostics == null) {
            return;
        }
        synchronized (diagnostics.writer) {
            try {
                diagnostics.writer.write(text + "\n");
            } catch (IOException e) {
                // A failed write is logged and schedules no flush.
                Logger.error(TAG, String.valueOf(e.getMessage()), e);
                return;
            }
            if (!diagnostics.flushPending) {
                diagnostics.flushPending = true;
                ThreadPools.executor.submit(new WriterFlushTask(diagnostics));
            }
        }
    }

    static void log(String text) {
        if (diagnosticsVersion != null) {
            Logger.verbose(TAG, text);
            record(text);
        }
    }
}
