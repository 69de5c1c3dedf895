/*
 * Walks the test tree and, for each Enrollment it visits, records the experiment name when
 * targeting is enabled or the id filter matched. Both fields must be set before the walk starts.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

// Walk stage that collects the names of the tests with a variant that is targeted or forced.
class TargetedTestCollector extends NodeVisitor {
    private final Set<String> keys = new HashSet<String>();
    IdSetFilter idFilter;
    TargetingEvaluator targetingEvaluator;

    @Override
    public boolean accept(Node node) {
        return false;
    }

    @Override
    public boolean visit(Enrollment enrollment) {
        // A null experiment name is skipped; a repeated name is kept once because keys is a set.
        if ((targetingEvaluator.isEnabled() || idFilter.isMatched()) && enrollment.getExperimentName() != null) {
            keys.add(enrollment.getExperimentName());
        }
        return false;
    }

    Set<String> getCollectedKeys() {
        // Returns the live set, not a copy.
        return keys;
    }
}
