/*
 * Adds one property, named background, to the registry. Its Converter maps a number to a
 * ColorStyle and null to an EmptyStyle, and back again. The adapter reaches View's background
 * Drawable by reflection through StyleController. The name is passed to Worker.allow before the
 * property is registered.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Registers a view's background as a style: a colour (a number) or, for no background, null. */
class ActivityBindings {
    static final String BACKGROUND = "background";

    static void register(PropertyRegistry registry, Worker worker) {
        Worker.allow(BACKGROUND);
        registry.add(ViewProperty.create(BACKGROUND, ValueType.numberType, new Converter<Number, ViewStyle>() {
            @Override
            public Number toValue(ViewStyle style) {
                // Any style that is not a ColorStyle, including EmptyStyle, reads back as null.
                return style instanceof ColorStyle ? ((ColorStyle) style).getColor() : null;
            }

            @Override
            public ViewStyle toViewValue(Number color) {
                // intValue truncates, so 1.9 becomes 1, and a Long keeps only its low 32 bits.
                return color == null ? new EmptyStyle() : new ColorStyle(new StyleHost(), color.intValue());
            }

            @Override
            public Class<Number> getValueClass() {
                return Number.class;
            }

            @Override
            public Class<ViewStyle> getViewValueClass() {
                return ViewStyle.class;
            }
        }, new ConvertingViewAdapter<View>(new StyleController(),
                ReflectivePropertyMapper.<Drawable, View>forMethod(View.class, Drawable.class, BACKGROUND))));
    }
}
