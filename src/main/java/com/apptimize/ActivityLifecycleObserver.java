/*
 * Lifecycle methods that receive only the Activity. Unlike Application.ActivityLifecycleCallbacks,
 * create and save get no Bundle.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleObserver {
   void onActivityCreated(Activity activity);

   void onActivityStarted(Activity activity);

   void onActivityStopped(Activity activity);

   void onActivityResumed(Activity activity);

   void onActivityPaused(Activity activity);

   void onActivityDestroyed(Activity activity);

   void onActivitySaveInstanceState(Activity activity);
}
