/*
 * On every activity creation it registers a fresh FragmentCallbacks bound to that activity. All
 * the other lifecycle events are ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/** Follows the fragments of each created Activity (see FragmentCallbacks). */
class FragmentLifecycleHook implements Application.ActivityLifecycleCallbacks {
    final ViewTrackingManager manager;

    FragmentLifecycleHook(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Fragment lifecycle callbacks on android.app.FragmentManager need API 26, so older
        // devices get no fragment tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also covers child fragments nested inside this activity's fragments.
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentCallbacks(manager, activity), true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
