/*
 * The constructor copies the given map, so later changes to the caller's map don't reach it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Value types by name. */
public class ValueTypeRegistry {
    private final Map<String, ValueType<?>> types;

    public ValueTypeRegistry(Map<String, ValueType<?>> types) {
        this.types = new HashMap<String, ValueType<?>>(types);
    }
}
