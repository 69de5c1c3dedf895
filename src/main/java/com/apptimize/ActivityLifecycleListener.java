package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
   void onForeground();

   void onActivityResumed(Activity activity);

   void onActivityPaused(Activity activity);
}
