/*
 * Adds one number-typed view property to the registry; it reads and writes ImageView's image alpha
 * by reflection and converts numbers to int with IntValueConverter.
 */
package com.apptimize;

import android.widget.ImageView;

/** Registers the image view's image alpha (0-255). */
class ImageBindings {
    static final String IMAGE_ALPHA = "imageAlpha";

    static void register(PropertyRegistry registry) {
        registry.add(ViewProperty.create(IMAGE_ALPHA, ValueType.numberType, new IntValueConverter(),
                ReflectivePropertyMapper.<Integer, ImageView>forMethod(ImageView.class, int.class, IMAGE_ALPHA)));
    }
}
