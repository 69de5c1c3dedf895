/*
 * Keeps one Popup per shown target in a WeakHashMap, so targets that are never dismissed don't
 * stay reachable. A repeat show reuses the Popup, and dismiss removes it so the next show makes a
 * new one.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Turns the shown/dismissed calls of Dialogs and PopupWindows (reported by method hooks) into popup events. */
class ViewEventSource {
    private final Map<Object, Popup> popups = new WeakHashMap<Object, Popup>();
    private PopupCallbacks listener;

    ViewEventSource(ActivityBridge bridge, ScopedTaskRunner runtime) {
    }

    void setListener(PopupCallbacks listener) {
        this.listener = listener;
    }

    synchronized void onShown(Object target, View root) {
        Popup popup = popups.get(target);
        if (popup == null) {
            popup = new Popup(target);
            popups.put(target, popup);
        }
        // With no listener set, popups are still tracked but their events are dropped.
        if (listener != null) {
            listener.onPopupShown(popup, root);
        }
    }

    synchronized void onDismissed(Object target) {
        Popup popup = popups.remove(target);
        if (popup != null && listener != null) {
            listener.onPopupDismissed(popup);
        }
    }
}
