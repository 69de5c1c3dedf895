/*
 * Forwards Android activity lifecycle calls to the ActivityTracker. Start and stop update its
 * started set, resume adds to its resumed set, and pause removes from that set under the tracker's
 * lock. The created, save-state and destroyed calls do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// ActivityTracker's handler of the activity lifecycle: resumes bring the app to the foreground, and the
// last pause starts the background timer.
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ActivityTracker tracker;

    LifecycleCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.addStartedActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.addResumedActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean last;
        synchronized (tracker) {
            // last is true only if the remove succeeds and leaves the set empty. A pause of an
            // activity never recorded as resumed, or one while another activity is still resumed,
            // doesn't send the app to the background.
            last = tracker.resumedActivities.remove(activity) && tracker.resumedActivities.isEmpty();
        }
        if (last) {
            // Called after the lock is released, so the background work doesn't run while the
            // tracker is held.
            tracker.enterBackground(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.removeStartedActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
