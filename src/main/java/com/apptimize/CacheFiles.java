/*
 * Keeps small record files in a subfolder of the app's cache directory, named after this class. It
 * reads them through ReadAndResetFileFlagTask, which stores what it read in an AtomicReference.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

// The marker files that CrashGuard reads at each start: a failure record, and a start record renewed at every start.
class CacheFiles {
    static final String LOG_TAG = CacheFiles.class.getSimpleName();

    static File getDirectory(Context context) {
        return new File(context.getCacheDir(), LOG_TAG);
    }

    // The record's file; its folder is made if it is missing.
    static File getFile(Context context, String name) {
        File file = new File(getDirectory(context), name);
        // The folder is created here so callers can write the file without checking for it first.
        file.getParentFile().mkdirs();
        return file;
    }

    // Reads and removes a record; null if there is none.
    static TimestampedName readRecord(Context context, ScopedTaskRunner runtime, String name) {
        return read(context, name, false);
    }

    // Reads a record and leaves a fresh one, stamped now, for the next start.
    static TimestampedName readAndRenewRecord(Context context, ScopedTaskRunner runtime, String name) {
        return read(context, name, true);
    }

    /**
     * The task writes its result into record; whatever it has stored by the time runSafely returns
     * is given back, and null if it stored nothing.
     */
    private static TimestampedName read(Context context, String name, boolean renew) {
        AtomicReference<TimestampedName> record = new AtomicReference<>();
        // renew tells the task whether to leave a new record after reading.
        Logger.runSafely(LOG_TAG, new ReadAndResetFileFlagTask(context, name, record, renew));
        return record.get();
    }
}
