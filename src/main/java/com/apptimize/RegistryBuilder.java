/*
 * Collects named value types into a map, where a later put with the same name replaces the earlier
 * one, and passes that map to a new ValueTypeRegistry on build.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class RegistryBuilder {
    private Map<String, ValueType<?>> types = new HashMap<>();

    public RegistryBuilder put(String name, ValueType<?> type) {
        types.put(name, type);
        return this;
    }

    public ValueTypeRegistry build() {
        return new ValueTypeRegistry(types);
    }
}
