/*
 * Stateless static helpers that read positions, visibility and names from views and activities.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** View and Activity facts for the dashboard's view tree. */
class ActivityUtils {
    /** The window position of the view's parent, so that left/top plus the offset give the view's window position. */
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A view at window position (110, 250) with left 10 and top 50 gets the offset (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /** Whether the view and all its ancestors are visible. */
    static boolean isVisible(View view) {
        return view.isShown();
    }

    static String getIdentifier(Activity activity) {
        // The fully qualified class name, so every instance of one Activity class gets the same
        // identifier.
        return activity.getClass().getName();
    }
}
