/*
 * One static map is shared by the whole process and guarded by the class lock. register adds
 * declarations, and getAll hands out snapshots that callers can read without holding that lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app has declared, by name, for the dashboard.
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    /** Keeps the first declaration of each name, type and element type. */
    static synchronized void register(ApptimizeVar<?> variable) {
        List<ApptimizeVar> declared = variables.get(variable.name);
        if (declared == null) {
            declared = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, declared);
        }
        // The same name with a different type or element type is kept too: declaring "count" as
        // int and then as double leaves two entries.
        for (ApptimizeVar other : declared) {
            if (other.type.equals(variable.type) && MiscUtils.equalsNullSafe(other.nestedType, variable.nestedType)) {
                return;
            }
        }
        declared.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied and wrapped unmodifiable, but the ApptimizeVar objects
            // themselves are shared.
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<ApptimizeVar>(entry.getValue())));
        }
        return copy;
    }
}
