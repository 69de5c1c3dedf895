/*
 * Adds five TextView properties to the registry. Each pairs a name and value type with a converter
 * and with a mapper that reads and writes the view.
 */
package com.apptimize;

import android.widget.TextView;

/** Registers the text view properties: text, text colour, text size (px) and the two gravity parts. */
class TextViewBindings {
    static final String TEXT = "text";
    static final String TEXT_COLOR = "textColor";
    static final String TEXT_SIZE = "textSize";
    static final String HORIZONTAL_GRAVITY = "horizontalGravity";
    static final String VERTICAL_GRAVITY = "verticalGravity";

    static void register(PropertyRegistry registry) {
        // Text is mapped by reflection on TextView with a CharSequence argument; the converter
        // moves values between String and CharSequence.
        registry.add(ViewProperty.create(TEXT, ValueType.stringType, new StringCharSequenceConverter(),
                ReflectivePropertyMapper.<CharSequence, TextView>forMethod(TextView.class, CharSequence.class, TEXT)));
        // TextView's int colour getter is getCurrentTextColor, not a name derived from the
        // property, so the setter and getter are named explicitly.
        registry.add(ViewProperty.create(TEXT_COLOR, ValueType.numberType, new IntValueConverter(),
                ReflectivePropertyMapper.<Integer, TextView>forMethod(TextView.class, int.class, TEXT_COLOR, "setTextColor",
                        "getCurrentTextColor")));
        // Size has its own mapper class and a float value.
        registry.add(ViewProperty.create(TEXT_SIZE, ValueType.numberType, new NumberFloatConverter(),
                new TextSizeProperty(TextView.class, float.class, TEXT_SIZE)));
        // Gravity is a single int on the view; its horizontal and vertical parts are registered as
        // separate properties.
        registry.add(ViewProperty.create(HORIZONTAL_GRAVITY, ValueType.numberType, new IntValueConverter(),
                TextGravity.HORIZONTAL));
        registry.add(ViewProperty.create(VERTICAL_GRAVITY, ValueType.numberType, new IntValueConverter(),
                TextGravity.VERTICAL));
    }
}
