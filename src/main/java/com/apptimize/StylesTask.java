package com.apptimize;

import java.util.List;

class StylesTask extends BaseTask {
    final ViewTrackingManager viewTrackingManager;
    final Integer styleVersion;
    final List styles;

    StylesTask(ViewTrackingManager viewTrackingManager, Integer styleVersion, List styles) {
        this.viewTrackingManager = viewTrackingManager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        viewTrackingManager.bridge.dispatch(new StyleUpdateCallback(this));
    }
}
