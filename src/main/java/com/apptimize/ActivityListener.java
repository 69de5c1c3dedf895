package com.apptimize;

import android.app.Activity;

/**
 * Callback that receives an activity.
 */
public interface ActivityListener {

    @SuppressWarnings({"UnusedParameters", "UnusedDeclaration"})
    void onActivity(Activity activity);
}
