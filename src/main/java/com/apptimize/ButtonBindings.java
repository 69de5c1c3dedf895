/*
 * Adds one property, "enabled", to the registry: a boolean value that passes through unchanged and
 * is bound to Button by reflection on that name.
 */
package com.apptimize;

import android.widget.Button;

/** Registers the button's enabled state. */
class ButtonBindings {
    static final String ENABLED = "enabled";

    static void register(PropertyRegistry registry) {
        registry.add(ViewProperty.create(ENABLED, ValueType.booleanType, BooleanValueConverter.forType(Boolean.class),
                ReflectivePropertyMapper.<Boolean, Button>forMethod(Button.class, boolean.class, ENABLED)));
    }
}
