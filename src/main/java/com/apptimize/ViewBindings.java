/*
 * Adds three ViewProperty entries to the registry, all of numberType: alpha through a float
 * converter, and visibility and bottom padding through an int converter.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/** Registers the properties every view has: alpha, visibility and bottom padding (px). */
class ViewBindings {
    /**
     * Each name is given both to ViewProperty.create and to the mapper that works on the View
     * class.
     */
    static final String ALPHA = "alpha";
    static final String VISIBILITY = "visibility";
    static final String PADDING_BOTTOM = "paddingBottom";

    /**
     * The suppressions cover the unchecked cast through raw Mapper for the padding property.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void register(PropertyRegistry registry, Resources resources, Worker worker) {
        registry.add(ViewProperty.create(ALPHA, ValueType.numberType, new NumberFloatConverter(),
                ReflectivePropertyMapper.<Float, View>forMethod(View.class, float.class, ALPHA)));
        registry.add(ViewProperty.create(VISIBILITY, ValueType.numberType, new IntValueConverter(),
                ReflectivePropertyMapper.<Integer, View>forMethod(View.class, int.class, VISIBILITY)));
        // PaddingProperty writes any Number; the int converter hands it an Integer.
        registry.add(ViewProperty.create(PADDING_BOTTOM, ValueType.numberType, new IntValueConverter(),
                (Mapper<Integer, View>) (Mapper) new PaddingProperty(View.class, int.class, PADDING_BOTTOM)));
    }
}
