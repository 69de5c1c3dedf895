/*
 * Adds one number-typed view property to the registry; it reads and writes ListView's divider
 * height by reflection and converts numbers to int with IntValueConverter.
 */
package com.apptimize;

import android.widget.ListView;

/** Registers the list view's divider height (px). */
class ListViewBindings {
    static final String DIVIDER_HEIGHT = "dividerHeight";

    static void register(PropertyRegistry registry) {
        registry.add(ViewProperty.create(DIVIDER_HEIGHT, ValueType.numberType, new IntValueConverter(),
                ReflectivePropertyMapper.<Integer, ListView>forMethod(ListView.class, int.class, DIVIDER_HEIGHT)));
    }
}
