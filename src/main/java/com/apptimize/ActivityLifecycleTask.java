/*
 * Replays an activity's start to the lifecycle callbacks when run. It reports the activity as
 * created with no saved state, then as resumed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends BaseTask {
    final ApptimizeManager manager;
    final ActivityLifecycle lifecycle;
    final Activity activity;

    ActivityLifecycleTask(ApptimizeManager manager, ActivityLifecycle lifecycle, Activity activity) {
        this.manager = manager;
        this.lifecycle = lifecycle;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Created is reported before resumed, the order in which Android itself calls these
        // callbacks.
        lifecycle.onActivityCreated(activity, null);
        lifecycle.onActivityResumed(activity);
    }
}
