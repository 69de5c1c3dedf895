package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends ApptimizeConfig {
    final ApptimizeManager manager;
    final ActivityWrapper wrapper;
    final Activity activity;

    ActivityLifecycleTask(ApptimizeManager manager, ActivityWrapper wrapper, Activity activity) {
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
