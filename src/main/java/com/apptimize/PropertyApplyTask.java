/*
 * Sets each matched rule's value on the view and records which properties it set. The tracker then
 * restores every other property and reports that the values are applied. The tracker's applying
 * flag is raised while the writes happen.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/** Applies a view's matched property rules (most specific first, originals kept) and restores the untargeted ones. */
class PropertyApplyTask extends BaseTask {
    final ViewTracker tracker;
    final View view;

    PropertyApplyTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        List<PropertyRule> rules = tracker.state.getPropertyRules();
        Set<ViewProperty> applied = new HashSet<ViewProperty>();
        // The flag's earlier value is saved and put back in finally, so a nested or failing run
        // leaves it as it was found.
        boolean applying = tracker.applying;
        tracker.applying = true;
        try {
            // The walk goes from the end, and properties already set are skipped, so later rules
            // win: with rules at index 0 and 2 on the same property, index 2 is applied and index
            // 0 is skipped.
            for (int i = rules.size() - 1; i >= 0; i--) {
                PropertyRule rule = rules.get(i);
                ViewProperty<?, ?, ?> property = tracker.registry.find(view, rule.getName());
                if (property == null) {
                    Logger.warn(ViewTracker.TAG, rule.getName() + ' ' + view.getClass().getName());
                    continue;
                }
                if (applied.contains(property)) {
                    continue;
                }
                // Only the first reading is stored, so the view's original value survives repeated
                // applies and can be restored later.
                if (!tracker.boundValues.containsKey(property)) {
                    try {
                        tracker.boundValues.put(property, property.getValue(view));
                    } catch (JSONException e) {
                        Logger.warn(ViewTracker.TAG, rule.getName(), e);
                        // A property that cannot be read is skipped without being set, because
                        // there would be no original value to restore.
                        continue;
                    } catch (PropertyAccessException e) {
                        Logger.warn(ViewTracker.TAG, rule.getName(), e);
                        continue;
                    }
                }
                property.setValue(view, rule.getValue());
                applied.add(property);
            }
        } finally {
            tracker.applying = applying;
        }
        tracker.restoreValuesExcept(applied);
        // the view now shows the variant's values: its participation records fire
        tracker.onValuesApplied();
    }
}
