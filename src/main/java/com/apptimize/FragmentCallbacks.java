/*
 * One instance is registered per Activity. Attach records which activity owns the fragment, resume
 * shows its views, and pause hides them. Resume also queues work on the manager's bridge, and that
 * work builds the fragment's node only when the activity current at that moment is still this one
 * and is tracked.
 */
package com.apptimize;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

/** Follows one Activity's fragments: records, shows and hides their screens, and adds resumed ones to its screen. */
@TargetApi(Build.VERSION_CODES.O)
class FragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    final ViewTrackingManager manager;
    final Activity activity;

    FragmentCallbacks(ViewTrackingManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment fragment, android.content.Context context) {
        manager.recordObjectActivity(fragment, activity);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, final Fragment fragment) {
        manager.showObjectViews(fragment);
        // The node is built later through the bridge, so by then another activity may be current.
        manager.bridge.enqueue(new ActivityCallback() {
            @Override
            public void onActivity(Activity current) {
                // Comparing with the captured activity keeps a late callback from attaching this
                // fragment to a different screen.
                if (current == activity && manager.isActivityTracked(current)) {
                    // The task runs synchronously inside the callback, with the fragment's id and
                    // this activity's tracker.
                    new FragmentNodeTask(FragmentCallbacks.this, fragment, fragment.getId(),
                            manager.getActivityTracker(current)).run();
                }
            }
        });
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        manager.hideObjectViews(fragment);
    }
}
