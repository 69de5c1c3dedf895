/*
 * Looks up style converters by name in a private copy of the given map, so later changes to the
 * caller's map have no effect.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The style converters by style name. */
public class ConverterRegistry {
    private final Map<String, StyleConverter<?>> converters;

    public ConverterRegistry(Map<String, StyleConverter<?>> converters) {
        this.converters = new HashMap<String, StyleConverter<?>>(converters);
    }

    public StyleConverter<?> find(String name) {
        // Gives null for a name with no converter.
        return converters.get(name);
    }
}
