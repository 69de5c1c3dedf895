package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTrackingManager outer;

    LayoutListener(ViewTrackingManager outer) {
        this.outer = outer;
    }

    @Override
    public void onGlobalLayout() {
        outer.refreshViews();
    }
}
