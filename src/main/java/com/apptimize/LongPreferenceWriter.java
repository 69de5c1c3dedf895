/*
 * Writes one long value under a fixed key into a SharedPreferences editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceWriter implements SharedPreferencesEditor {
    final String key;
    final long value;
    final PreferenceStore store;

    LongPreferenceWriter(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        // This only stages the value; it reaches storage once the editor is committed or applied.
        editor.putLong(key, value);
    }
}
