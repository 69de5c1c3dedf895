package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongPrefReadTask extends BaseTask {
    final PreferenceStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;

    LongPrefReadTask(PreferenceStore store, AtomicReference value, Context context, String key, long defValue) {
        this.store = store;
        this.value = value;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            value.set(store.getPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
