/*
 * Reads the value at AppEnvironment.STRINGS[6] and, when it is missing, puts a random UUID through
 * the given editor; either way, result ends up holding the value. Nothing here commits the editor,
 * so a new value persists only if the caller does that.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Creates the stored random id (AppEnvironment's key [6]) if there is none yet, and hands back the stored one. */
class AnonymousIdCreator implements SharedPreferencesEditor {
    final AtomicReference<String> result;

    AnonymousIdCreator(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String value = preferences.getString(AppEnvironment.STRINGS[6], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(AppEnvironment.STRINGS[6], value);
        }
        result.set(value);
    }
}
