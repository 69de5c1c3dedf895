/*
 * Converts every non-Double Number value in place to its double value, so an Integer 3 becomes 3.0
 * and equals a Double 3.0 parsed elsewhere.
 */
package com.apptimize;

import java.util.Map;

/** Gives the numbers of a parsed attribute map one type, so that equal values compare equal. */
final class AttributeNormalizer {
    private AttributeNormalizer() {
    }

    static void normalize(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number && !(value instanceof Double)) {
                // Uses the entry's setValue, so the map must support it; strings, booleans and
                // nulls are left unchanged.
                entry.setValue(((Number) value).doubleValue());
            }
        }
    }
}
