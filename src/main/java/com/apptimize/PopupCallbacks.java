/*
 * On show, the popup arrives with its root view; on dismissal, only the popup is passed.
 */
package com.apptimize;

import android.view.View;

/** Told when a Dialog or PopupWindow is shown or dismissed. */
interface PopupCallbacks {
    void onPopupShown(Popup popup, View root);

    void onPopupDismissed(Popup popup);
}
