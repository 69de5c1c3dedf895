package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Applies the visual changes (the state's updates) of the enrolled variants, unless unchanged and not forced. */
class StyleRefreshTask extends BaseTask {
    final ViewTrackingManager manager;
    final boolean force;

    StyleRefreshTask(ViewTrackingManager manager, boolean force) {
        this.manager = manager;
        this.force = force;
    }

    @Override
    public void run() {
        Snapshot state = manager.experimentManager.getCurrentState();
        JSONArray changes = state == null ? null : TriggerValue.toRaw(state.getUpdates());
        String text = changes == null ? null : changes.toString();
        if (!force && text != null && text.equals(manager.appliedStyles)) {
            return;
        }
        manager.appliedStyles = text;
        try {
            List<RuleSet> styles = changes == null ? new ArrayList<RuleSet>() : VisualChangeParser.parse(changes);
            Integer currentVersion = manager.rules.getVersion();
            manager.worker.process(styles, new StylesTask(manager, currentVersion, styles));
        } catch (JSONException e) {
            Logger.error(ViewTrackingManager.logTag, text, e);
        }
    }
}
