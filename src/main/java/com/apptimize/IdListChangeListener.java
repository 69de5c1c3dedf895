/*
 * Every onGroupsChanged call starts a full reloadState with two empty maps.
 */
package com.apptimize;

import java.util.Collections;

/** Evaluates the experiments again when ConfigManager has new id lists for the targeting rules. */
class IdListChangeListener implements ConfigChangeListener {
    final ExperimentManager manager;

    IdListChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onGroupsChanged() {
        // Nothing about which lists changed is passed on.
        manager.reloadState(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
