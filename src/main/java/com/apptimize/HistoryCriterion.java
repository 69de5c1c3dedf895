package com.apptimize;

// Compares the user's experiment history (a list of objects) with matchesObject.
class HistoryCriterion extends CriterionSource {
    private final ScopedTaskRunner context;

    HistoryCriterion(String name, ScopedTaskRunner context) {
        super(name);
        this.context = context;
    }

    @Override
    Object getValue(EvalContext evalContext) {
        return evalContext.getHistory();
    }
}
