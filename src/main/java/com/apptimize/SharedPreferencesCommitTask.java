/*
 * Applies a caller-supplied set of edits to the store's preferences and commits them
 * synchronously. StrictMode disk writes are allowed only while editing and committing.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class SharedPreferencesCommitTask extends BaseTask {
    final PreferenceStore store;
    final Context appContext;
    final SharedPreferencesEditor modifier;

    SharedPreferencesCommitTask(PreferenceStore store, Context context, SharedPreferencesEditor modifier) {
        this.store = store;
        this.appContext = context;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        // Obtained before the policy change, so it runs under the caller's original StrictMode
        // policy.
        SharedPreferences prefs = store.getPreferences(appContext);

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // The modifier receives both the current preferences and the editor, so edits can
            // depend on existing values.
            modifier.apply(prefs, editor);
            // commit writes synchronously, and its success result is discarded.
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
