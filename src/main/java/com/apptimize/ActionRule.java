/*
 * Holds a type and a possibly null Long value, both fixed at construction, and returns them
 * unchanged from the MetricRecord getters.
 */
package com.apptimize;

/** Records participation in a variant when a matching view is created or stopped (the type says which). */
class ActionRule extends Rule implements MetricRecord {
    private final String type;
    private final Long value;

    ActionRule(String type, Long value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
