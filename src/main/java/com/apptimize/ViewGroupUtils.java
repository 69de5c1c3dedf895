/*
 * getClipChildren exists only from API 18. The annotation silences lint but adds no check, so
 * callers must check the SDK level.
 */
package com.apptimize;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

/** ViewGroup facts for the dashboard's view tree. */
class ViewGroupUtils {
    /** Whether the group clips its children to its bounds. */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static boolean getClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}
