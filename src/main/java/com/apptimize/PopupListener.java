/*
 * Relays popup events to the manager: a shown popup gets its listener setup queued, and a
 * dismissed popup has its entries removed.
 */
package com.apptimize;

import android.view.View;

class PopupListener implements PopupCallbacks {
    final ViewTrackingManager manager;

    PopupListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPopupShown(Popup popup, View root) {
        manager.attachPopupListeners(popup, root);
    }

    @Override
    public void onPopupDismissed(Popup popup) {
        manager.dismissPopup(popup);
    }
}
