/*
 * Remembers the experiment id of the latest Enrollment. Each Experiment whose targeting is
 * enabled, and for which the DefaultValueFilter reports true, is stored as the default for its
 * name. typeAdapter and targetingEvaluator are read without null checks, so both must be assigned
 * before the walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// Walk stage that collects the default values: values marked as defaults in tests whose targeting holds.
class AggregateStage extends NodeVisitor {
    private final Map<String, Experiment> defaults;
    private final Map<String, Long> experimentIds;
    private final List<TriggerValue> updates;
    private final ScopedTaskRunner runtime;
    DefaultValueFilter typeAdapter;
    TargetingEvaluator targetingEvaluator;
    private Long experimentId;

    AggregateStage(Map<String, Experiment> defaults, Map<String, Long> experimentIds, List<TriggerValue> updates,
                   ScopedTaskRunner runtime) {
        this.defaults = defaults;
        this.experimentIds = experimentIds;
        this.updates = updates;
        this.runtime = runtime;
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof TestConfig) {
            // Reset at each TestConfig so that an enrollment id never carries over into the next
            // test.
            experimentId = null;
        }
        return false;
    }

    @Override
    public boolean visit(Enrollment enrollment) {
        experimentId = enrollment.getExperimentId();
        return false;
    }

    @Override
    public boolean visit(Experiment experiment) {
        if (targetingEvaluator.isEnabled() && typeAdapter.current()) {
            defaults.put(experiment.getName(), experiment);
            // defaults.put lets a later experiment with the same name win, but the id stays the
            // first one recorded. For example, two tests that both define x leave the second
            // test's experiment paired with the first test's id.
            if (experimentId != null && !experimentIds.containsKey(experiment.getName())) {
                experimentIds.put(experiment.getName(), experimentId);
            }
        }
        return false;
    }
}
