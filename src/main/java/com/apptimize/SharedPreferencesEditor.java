/*
 * Callback that receives a SharedPreferences instance together with an Editor to work through.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface SharedPreferencesEditor {

    void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
