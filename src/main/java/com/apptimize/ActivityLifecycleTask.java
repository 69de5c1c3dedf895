package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends BaseTask {
    final ApptimizeManager manager;
    final ActivityLifecycle wrapper;
    final Activity activity;

    ActivityLifecycleTask(ApptimizeManager manager, ActivityLifecycle wrapper, Activity activity) {
        this.manager = manager;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
