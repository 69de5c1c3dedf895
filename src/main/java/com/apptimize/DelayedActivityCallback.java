/*
 * Activity callback that forwards the activity to the handleActivity method of its delayed
 * handler's owner.
 */
package com.apptimize;

import android.app.Activity;

class DelayedActivityCallback extends ActivityCallback {
    final DelayedHandler handler;

    DelayedActivityCallback(DelayedHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onActivity(Activity activity) {
        handler.owner.handleActivity(activity);
    }
}
