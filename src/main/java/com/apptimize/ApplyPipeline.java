/*
 * Runs as a stage of the walk. identityFilter and sendPolicy supply per-node state and must be
 * assigned before the walk starts. An Enrollment counts only if the send policy passes it and the
 * identity filter yields an enrollment. Its id then goes into enrolledIds, and its result record
 * is copied from previous or newly created. Experiments that follow within the same test are
 * recorded under their names.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Stage of the enrollment walk that records what the send policy let through: the enrolled variants
// (ids and result records, kept from before when there was one) and the values of their tests.
class ApplyPipeline extends NodeVisitor {
    private final Map<Long, ConfigEntry> previous;
    private final Map<Long, ConfigEntry> results;
    private final Set<Long> enrolledIds;
    private final Map<String, Experiment> values;
    private final Map<String, Long> experimentIds;
    private final List<TriggerValue> updates;
    private final ScopedTaskRunner runtime;
    IdentityFilter identityFilter;
    SendPolicy sendPolicy;
    private Enrollment enrolled;

    ApplyPipeline(Map<Long, ConfigEntry> previous, Map<Long, ConfigEntry> results, Set<Long> enrolledIds,
                  Map<String, Experiment> values, Map<String, Long> experimentIds, List<TriggerValue> updates,
                  ScopedTaskRunner runtime) {
        this.previous = previous;
        this.results = results;
        this.enrolledIds = enrolledIds;
        this.values = values;
        this.experimentIds = experimentIds;
        this.updates = updates;
        this.runtime = runtime;
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof TestConfig) {
            // Cleared at each TestConfig so that experiments are tied only to an enrollment of
            // their own test.
            enrolled = null;
        }
        return false;
    }

    @Override
    public boolean visit(Enrollment node) {
        // The enrollment comes from the identity filter, not from the visited node, so the filter
        // decides which enrollment this position stands for.
        Enrollment enrollment = identityFilter.current();
        if (sendPolicy.current() && enrollment != null) {
            enrolled = enrollment;
            enrolledIds.add(enrollment.getId());
            ConfigEntry entry = previous.get(enrollment.getId());
            results.put(enrollment.getId(), entry != null ? entry : ConfigEntry.create(enrollment));
        }
        return false;
    }

    @Override
    public boolean visit(Experiment experiment) {
        // forced variants give their test's values even where the send policy turns the test down
        if (enrolled != null && (sendPolicy.current() || sendPolicy.forcedIds.hasIds())) {
            // put overwrites, so for a name found in two enrolled tests the later one in walk
            // order wins, together with its id. For example, enrolled id 102 and experiment
            // max_items give experimentIds[max_items] = 102.
            values.put(experiment.getName(), experiment);
            // keyed by the variant's id: ExperimentManager finds the enrolled variant by it (Metadata.getEnrollment)
            experimentIds.put(experiment.getName(), enrolled.getId());
        }
        return false;
    }
}
