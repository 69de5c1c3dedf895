package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The outcome of evaluating the metadata: enrolled variants and the values they give.
class Snapshot {
    private final StateEntry entry;
    private final Map<String, Experiment> enrolled;
    private final Map<String, Experiment> defaults;
    private final Map<String, Long> experimentIds;
    private final Set<Long> enrolledIds;
    private final Set<String> targetedTestNames;
    private final List<TriggerValue> updates;

    Snapshot(StateEntry entry, Map<String, Experiment> enrolled, Map<String, Experiment> defaults,
             Map<String, Long> experimentIds, Set<Long> enrolledIds, Set<String> targetedTestNames, List<TriggerValue> updates) {
        this.entry = entry;
        this.enrolled = Collections.unmodifiableMap(enrolled);
        this.defaults = Collections.unmodifiableMap(defaults);
        this.experimentIds = Collections.unmodifiableMap(experimentIds);
        this.enrolledIds = Collections.unmodifiableSet(enrolledIds);
        this.targetedTestNames = Collections.unmodifiableSet(targetedTestNames);
        this.updates = Collections.unmodifiableList(updates);
    }

    StateEntry getEntry() {
        return entry;
    }

    // Values of the enrolled variants, by key.
    Map<String, Experiment> getEnrolled() {
        return enrolled;
    }

    // Default values, by key.
    Map<String, Experiment> getDefaults() {
        return defaults;
    }

    // Enrolled variant id by key.
    Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    // Ids of the enrolled variants.
    Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    // Names of the tests whose targeting the user passes.
    Set<String> getTargetedTestNames() {
        return targetedTestNames;
    }

    List<TriggerValue> getUpdates() {
        return updates;
    }

    // The variants of the metadata with the given ids.
    List<Enrollment> getEnrollments(Set<Long> ids) {
        List<Enrollment> result = new ArrayList<Enrollment>();
        if (entry != null && entry.getMetadata() instanceof Metadata) {
            for (Long id : ids) {
                Enrollment enrollment = ((Metadata) entry.getMetadata()).getEnrollment(id);
                if (enrollment != null) {
                    result.add(enrollment);
                }
            }
        }
        return result;
    }

    // Tells the callback which variants the user left (with the reason) and entered from one snapshot to the next.
    static void diff(Snapshot previous, Snapshot current, EnrollmentDiffCallback callback) {
        List<Enrollment> before = previous == null ? new ArrayList<Enrollment>()
            : previous.getEnrollments(previous.getEnrolledIds());
        List<Enrollment> after = current == null ? new ArrayList<Enrollment>()
            : current.getEnrollments(current.getEnrolledIds());
        for (Enrollment old : before) {
            Enrollment now = findByExperiment(after, old.getExperimentName());
            if (now == null) {
                boolean running = current != null && current.entry != null && current.entry.getMetadata() instanceof Metadata
                    && findByExperiment(((Metadata) current.entry.getMetadata()).getEnrollments(), old.getExperimentName()) != null;
                callback.onUnenrolled(old, running ? Apptimize.UnenrollmentReason.NOT_TARGETED
                    : Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (now.getId() != old.getId()) {
                callback.onUnenrolled(old, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
            }
        }
        for (Enrollment now : after) {
            Enrollment old = findByExperiment(before, now.getExperimentName());
            if (old == null || old.getId() != now.getId()) {
                callback.onEnrolled(now);
            }
        }
    }

    // The enrollment of the test with the given name.
    private static Enrollment findByExperiment(List<Enrollment> enrollments, String experimentName) {
        for (Enrollment enrollment : enrollments) {
            if (MiscUtils.equalsNullSafe(enrollment.getExperimentName(), experimentName)) {
                return enrollment;
            }
        }
        return null;
    }
}
