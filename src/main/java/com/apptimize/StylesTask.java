/*
 * Task that carries a style version and a list of rule sets, and dispatches a StyleUpdateCallback
 * built from itself through the view tracking manager's bridge.
 */
package com.apptimize;

import java.util.List;

class StylesTask extends BaseTask {
    final ViewTrackingManager viewTrackingManager;
    final Integer styleVersion;
    final List<RuleSet> styles;

    StylesTask(ViewTrackingManager viewTrackingManager, Integer styleVersion, List<RuleSet> styles) {
        this.viewTrackingManager = viewTrackingManager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        viewTrackingManager.bridge.dispatch(new StyleUpdateCallback(this));
    }
}
