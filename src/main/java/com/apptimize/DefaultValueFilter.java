/*
 * evaluate returns the given experiment's usesDefaultValue(), and the constructor gives
 * FilterStack the Experiment class and false.
 */
package com.apptimize;

// Tells whether the current value node stands for a default value.
class DefaultValueFilter extends FilterStack<Experiment, Boolean> {
    DefaultValueFilter() {
        super(Experiment.class, false);
    }

    @Override
    protected Boolean evaluate(Experiment experiment) {
        return experiment.usesDefaultValue();
    }
}
