/*
 * Records each experiment's first exposure, with all storage delegated to one private ConfigState.
 * recordExposure stamps the current wall-clock time. update prunes the entries that the snapshot
 * no longer enrolls.
 */
package com.apptimize;

import java.util.Map;

/** When the user first took part in each enrolled variant, kept in a ConfigState by variant id (the manager's id). */
class ExposureStore {
    private final ConfigState state = new ConfigState();

    /** Notes the first exposure to the experiment; true if there was none before. */
    boolean recordExposure(long experimentId, int cohortId) {
        // addIfAbsent keeps the earliest timestamp, so a second exposure to the same experiment
        // returns false and changes nothing.
        return state.addIfAbsent(experimentId, cohortId, System.currentTimeMillis());
    }

    /** The time of the first exposure, by variant id. */
    Map<Long, Long> getExposures() {
        return state.getExposures();
    }

    boolean hasExposure(long experimentId) {
        return state.hasExposure(experimentId);
    }

    /** Keeps the exposures of the experiments that the snapshot still enrolls, and drops the others. */
    void update(Snapshot snapshot) {
        state.update(snapshot.getEnrolledIds(), -1L);
    }
}
