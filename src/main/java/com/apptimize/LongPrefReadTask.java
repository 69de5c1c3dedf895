/*
 * Reads one long preference and publishes it through a shared AtomicReference<Long> for a caller
 * on another thread. StrictMode disk reads are permitted only while reading.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongPrefReadTask extends BaseTask {
    final PreferenceStore store;
    final AtomicReference<Long> result;
    final Context appContext;
    final String key;
    final long defValue;

    LongPrefReadTask(PreferenceStore store, AtomicReference<Long> result, Context context, String key, long defValue) {
        this.store = store;
        this.result = result;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The previous policy is saved and restored in finally, even when the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // An absent key yields defValue; the long is autoboxed into the reference.
            result.set(store.getPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
