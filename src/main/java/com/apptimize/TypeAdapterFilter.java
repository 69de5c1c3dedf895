package com.apptimize;

// Tells whether the current value node stands for a default value.
class TypeAdapterFilter extends FilterStack<Experiment, Boolean> {
    TypeAdapterFilter() {
        super(Experiment.class, false);
    }

    @Override
    protected Boolean evaluate(Experiment experiment) {
        return experiment.usesDefaultValue();
    }
}
