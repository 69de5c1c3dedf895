/*
 * Each scroll change in the observed view tree calls the manager's refreshViews, with no filtering
 * or throttling here.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** Tells the dashboard report that the screen scrolled. */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTrackingManager manager;

    ScrollListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScrollChanged() {
        manager.refreshViews();
    }
}
