/*
 * Static helpers that fill name-keyed maps of experiment values: one from an enrolled variant
 * record, and one from the default values of matching tests in stored metadata.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Rebuilds parts of an experiment state stored in the older form.
class ConfigHelper {
    // Adds the values of an enrolled variant, and its experiment id, by value name.
    static void addVariant(VariantRecord record, Map<String, Experiment> enrolled, Map<String, Long> experimentIds) {
        // Each value name maps to its value and to the variant's experiment id; a name seen twice
        // keeps the later entry.
        for (Experiment value : record.values) {
            enrolled.put(value.getName(), value);
            experimentIds.put(value.getName(), record.variant.getExperimentId());
        }
    }

    // The default values of the tests with the given names.
    static Map<String, Experiment> collectDefaults(StateEntry entry, Set<String> names) {
        Map<String, Experiment> defaults = new HashMap<String, Experiment>();
        // Metadata of any other type, or null, gives an empty map.
        for (Node test : entry.getMetadata() instanceof Metadata ? ((Metadata) entry.getMetadata()).getChildren()
                                                           : java.util.Collections.<Node>emptyList()) {
            boolean named = false;
            for (Enrollment variant : ((TestConfig) test).getVariants()) {
                // The |= keeps checking every variant; one variant whose experiment name is in
                // names is enough for the test to be taken.
                named |= names.contains(variant.getExperimentName());
            }
            for (CohortConfig cohort : named ? ((TestConfig) test).getCohorts()
                                             : java.util.Collections.<CohortConfig>emptyList()) {
                for (Node value : cohort.getChildren()) {
                    // Only values marked as using the default are kept, keyed by name, so a later
                    // cohort or test with the same name replaces an earlier one.
                    if (((Experiment) value).usesDefaultValue()) {
                        defaults.put(((Experiment) value).getName(), (Experiment) value);
                    }
                }
            }
        }
        return defaults;
    }
}
