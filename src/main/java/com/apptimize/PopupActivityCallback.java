/*
 * Activity callback queued when a popup is shown: it registers the popup's nodes with the
 * experiment manager and attaches listeners to the popup's root view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.List;

class PopupActivityCallback extends ActivityCallback {
    final Popup popup;
    final View root;
    final ViewTrackingManager manager;

    PopupActivityCallback(ViewTrackingManager manager, Popup popup, View root) {
        this.manager = manager;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        // For a tracked activity, the popup tracker's nodes are registered and attachListeners
        // applies the rules to it. Otherwise only the popup node list is registered, with a null
        // tracker.
        if (manager.isActivityTracked(activity)) {
            RootTracker tracker = manager.getPopupTracker(activity, popup, root);
            manager.experimentManager.addEntries(tracker.getNodes());
            manager.attachListeners(tracker, root);
            if (!ViewTrackingManager.debugEnabled) {
                return;
            }
        }
        List<AttributeMap> popupNodes = manager.getPopupNodes(activity, popup);
        manager.experimentManager.addEntries(popupNodes);
        manager.attachListeners(null, root);
    }
}
