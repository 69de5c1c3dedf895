/*
 * An ActivityCallback that removes the popup's entry from the manager's popupCache when it is
 * invoked with an activity.
 */
package com.apptimize;

import android.app.Activity;

/** Drops the tracker of a dismissed popup. */
class PopupDismissTask extends ActivityCallback {
    final ViewTrackingManager manager;
    final Popup popup;

    PopupDismissTask(ViewTrackingManager manager, Popup popup) {
        this.manager = manager;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        manager.popupCache.remove(popup);
    }
}
