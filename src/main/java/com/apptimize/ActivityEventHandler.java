/*
 * Forwards only resume, pause and stop to the ViewTrackingManager given at construction. Create,
 * start, save and destroy do nothing here, so the manager never hears of them through this
 * handler.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Feeds the Activity lifecycle to the view tracking manager and its bridge. */
class ActivityEventHandler implements Application.ActivityLifecycleCallbacks {
    final ViewTrackingManager manager;

    ActivityEventHandler(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume goes to handleActivityResume, while pause and stop go to the manager's methods of
        // the same names.
        manager.handleActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        manager.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        manager.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
