/*
 * Adapts ViewHookListener to ViewTrackingManager: each report is forwarded unchanged to
 * trackObjectView.
 */
package com.apptimize;

import android.view.View;

/** Tracks the items that the view hooks report as screen roots. */
class ViewHook implements ViewHookListener {
    final ViewTrackingManager manager;

    ViewHook(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onObjectView(Object object, View view, Integer position) {
        manager.trackObjectView(object, view, position);
    }
}
