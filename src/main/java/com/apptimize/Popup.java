/*
 * Holds the shown window object without a type, so one class serves both Dialog and PopupWindow.
 */
package com.apptimize;

/** A shown Dialog or PopupWindow, tracked as a screen root. */
class Popup {
    private final Object target;

    Popup(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }
}
