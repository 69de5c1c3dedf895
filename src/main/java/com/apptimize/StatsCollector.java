package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Counts, by node kind, how many nodes of the metadata passed and failed evaluation.
class StatsCollector {
    private final Map<String, Integer> stats = new HashMap<String, Integer>();

    static StatsCollector create() {
        return new StatsCollector();
    }

    void count(Node node, boolean passed) {
        String key = node.getClass().getSimpleName() + (passed ? ".passed" : ".failed");
        Integer count = stats.get(key);
        stats.put(key, count == null ? 1 : count + 1);
    }

    Map<String, Integer> getStats() {
        return Collections.unmodifiableMap(stats);
    }
}
