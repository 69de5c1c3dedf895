/*
 * A singleton over one private SharedPreferences file, always opened from the application context
 * so that any Context reaches the same file. Reads relax StrictMode's disk-read check for the
 * duration of the call. Writes are SharedPreferencesEditor callbacks, which a
 * SharedPreferencesCommitTask runs.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/**
 * The SDK's shared preferences file (named by ApptimizeCore.preferencesName): reads, and edits that are committed at once.
 */
class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();

    static PreferenceStore getInstance() {
        return instance;
    }

    /** Opens the file early, so that the first read does not wait for the disk. */
    void initialize(Context context) {
        getPreferences(context);
    }

    SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getApplicationContext().getSharedPreferences(ApptimizeCore.preferencesName, Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        // Allowing disk reads lets this run on a thread with a strict policy without raising a
        // violation; the finally block restores the old policy even if getString throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return getPreferences(context).getString(key, defValue);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    void putString(Context context, final String key, final String value) {
        apply(context, new SharedPreferencesEditor() {
            @Override
            public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putString(key, value);
            }
        });
    }

    /** Runs the edit and commits it before returning. */
    void apply(Context context, SharedPreferencesEditor editor) {
        // The commit task runs inline on the caller's thread rather than being scheduled
        // elsewhere.
        new SharedPreferencesCommitTask(this, context.getApplicationContext(), editor).run();
    }
}
