/*
 * Reads the named value from the attributes, and from the session only when the attribute is null,
 * then keeps only Boolean values, so a string such as "true" yields null.
 */
package com.apptimize;

// Compares the attribute (or session flag) of the given name as a boolean.
class BooleanCriterion extends CriterionSource {
    BooleanCriterion(String name) {
        super(name);
    }

    @Override
    Object getValue(EvalContext context) {
        Object value = context.getAttributes().getAttribute(name);
        if (value == null) {
            value = context.getSession().get(name);
        }
        return value instanceof Boolean ? value : null;
    }
}
