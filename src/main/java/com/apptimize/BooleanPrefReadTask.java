/*
 * Reads one boolean preference from the store and publishes it through a shared AtomicReference,
 * so another thread can pick it up after the task runs. StrictMode disk reads are allowed only for
 * the length of the read.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPrefReadTask extends BaseTask {
    final PreferenceStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;

    BooleanPrefReadTask(PreferenceStore store, AtomicReference value, Context context, String key, boolean defValue) {
        this.store = store;
        this.value = value;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskReads returns the previous policy; the finally restores it even if the
        // read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // An absent key yields defValue, which is boxed into the raw reference.
            value.set(store.getPreferences(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
