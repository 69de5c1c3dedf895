package com.apptimize;

import java.util.Collections;
import java.util.Map;

// Keeps the evaluation counts of the last metadata evaluation, and the kind of evaluation to run.
class StatsRecorder {
    private Map<String, Integer> lastStats = Collections.emptyMap();

    synchronized void record(Map<String, Integer> stats) {
        lastStats = stats;
        Logger.verbose(StateManager.className, String.valueOf(stats));
    }

    EvalKind getKind() {
        return EvalKind.DEFAULT;
    }
}
