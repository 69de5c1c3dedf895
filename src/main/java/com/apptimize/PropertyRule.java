/*
 * An immutable name-value pair; when the rule is applied, the name is looked up in the property
 * registry for each view.
 */
package com.apptimize;

/** Sets a view property to a value. */
class PropertyRule extends Rule {
    private final String name;
    private final Object value;

    PropertyRule(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
