/*
 * Forwards each global layout pass of a view tree to the manager, so its views are refreshed
 * whenever layout changes.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTrackingManager manager;

    LayoutListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onGlobalLayout() {
        manager.refreshViews();
    }
}
