/*
 * Callbacks for app backgrounding, activity resumes, and returns to the foreground.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
   void onBackground();

   void onActivityResumed(Activity activity);

   void onReturnToForeground(Activity activity);
}
