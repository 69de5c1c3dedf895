package com.apptimize;

// Compares the attribute of the given name as it is.
class StringCriterion extends CriterionSource {
    StringCriterion(String name) {
        super(name);
    }

    @Override
    Object getValue(EvalContext context) {
        return context.getAttributes().getAttribute(name);
    }
}
