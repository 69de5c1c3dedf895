/*
 * schedule posts a runnable that, once the delay ends, enqueues a DelayedActivityCallback on the
 * bridge; that callback refers back to this handler, whose owner does the Activity work.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Runs its owner's Activity work on the bridge's current Activity a while after it is scheduled. */
class DelayedHandler {
    /** The work to run with the Activity. */
    interface Owner {
        void handleActivity(Activity activity);
    }

    final Owner owner;
    private final ActivityBridge bridge;
    /**
     * Bound to the main looper, so the delay always ends on the main thread whichever thread calls
     * schedule.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    DelayedHandler(ActivityBridge bridge, Owner owner) {
        this.bridge = bridge;
        this.owner = owner;
    }

    void schedule(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bridge.enqueue(new DelayedActivityCallback(DelayedHandler.this));
            }
        }, delayMillis);
    }
}
