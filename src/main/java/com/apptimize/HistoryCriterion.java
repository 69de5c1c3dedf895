/*
 * getValue returns whatever the EvalContext holds as history, unchanged. The name goes to
 * CriterionSource.
 */
package com.apptimize;

// Compares the user's experiment history (a list of objects) with matchesObject.
class HistoryCriterion extends CriterionSource {
    private final ScopedTaskRunner runtime;

    HistoryCriterion(String name, ScopedTaskRunner runtime) {
        super(name);
        this.runtime = runtime;
    }

    @Override
    Object getValue(EvalContext context) {
        return context.getHistory();
    }
}
