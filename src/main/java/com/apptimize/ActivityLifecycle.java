/*
 * Fans each of the seven lifecycle events out to every added handler, in the order the handlers
 * were added, passing the same arguments through. There is no removal and no duplicate check, so a
 * handler added twice is called twice.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The SDK's one Application.ActivityLifecycleCallbacks: registered with the app at setup, it hands each
// event to the handlers that ActivityTracker, ViewTrackingManager and the others add.
class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write lets a handler be added while an event is being dispatched. The running loop
     * keeps its snapshot, so the new handler first hears the next event.
     */
    private final List<Application.ActivityLifecycleCallbacks> handlers = new CopyOnWriteArrayList<>();

    ActivityLifecycle(Application application) {
        // Registration happens in the constructor. The handlers list is set earlier by its field
        // initializer, so an event arriving now finds an empty list, not null.
        application.registerActivityLifecycleCallbacks(this);
    }

    void addHandler(Application.ActivityLifecycleCallbacks handler) {
        handlers.add(handler);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            // A handler that throws stops the loop, so the handlers after it miss that event.
            handler.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks handler : handlers) {
            handler.onActivityDestroyed(activity);
        }
    }
}
