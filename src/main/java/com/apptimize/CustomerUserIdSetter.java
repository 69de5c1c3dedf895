/*
 * An edit step for the preferences: apply writes the held value under the customer user id key, or
 * removes that key when the value is null.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores the customer user id in the preferences (AppEnvironment's key [42]), or removes it for null. */
class CustomerUserIdSetter implements SharedPreferencesEditor {
    final String value;

    CustomerUserIdSetter(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Removing the key, rather than storing null, leaves no entry for a later read to find.
        if (value == null) {
            editor.remove(AppEnvironment.STRINGS[42]);
        } else {
            editor.putString(AppEnvironment.STRINGS[42], value);
        }
    }
}
