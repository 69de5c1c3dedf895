/*
 * Holds a key and a boolean and, when applied, puts that boolean under the key in the given editor
 * without reading the preferences or committing.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PrefsBooleanEditor implements SharedPreferencesEditor {
    final PreferenceStore owner;
    final String key;
    final boolean value;

    PrefsBooleanEditor(PreferenceStore owner, String key, boolean value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
