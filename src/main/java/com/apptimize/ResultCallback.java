package com.apptimize;

/**
 * Callback that receives an {@link ActivityLifecycleListener}.
 */
public interface ResultCallback {
    void onResult(ActivityLifecycleListener result);
}
