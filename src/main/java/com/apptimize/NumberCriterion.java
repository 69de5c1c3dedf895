/*
 * Reads a named attribute from the evaluation context and turns it into a number, or into null
 * when it cannot be one.
 */
package com.apptimize;

// Compares the attribute of the given name as a number.
class NumberCriterion extends CriterionSource {
    NumberCriterion(String name) {
        super(name);
    }

    @Override
    Object getValue(EvalContext context) {
        Object value = context.getAttributes().getAttribute(name);
        // Strings are parsed: "3.5" gives 3.5, while "abc" gives null instead of letting the
        // exception escape.
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Other Numbers pass through unchanged; a null value or any other type gives null.
        return value instanceof Number ? value : null;
    }
}
