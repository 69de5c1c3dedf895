/*
 * Maps a number onto a view's bottom padding while keeping the left, top and right values.
 * resolveSetter finds a setter by reflection, while apply calls setPadding directly.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * For setting the bottom value of a widget's padding, in pixels.
 */
final class PaddingProperty extends ReflectivePropertyMapper<Number, View> {
    // Setter name, stored masked
    private static final String methodName = decode("");

    PaddingProperty(Class widgetType, Class valueType, String propertyName) {
        super(widgetType, valueType, propertyName);
    }

    @Override
    public Method resolveSetter() throws NoSuchMethodException {
        // Needs a public View method with the stored name and four int parameters, otherwise
        // throws NoSuchMethodException.
        return View.class.getMethod(methodName, new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
    }

    @Override
    public void apply(View widget, Number value) {
        // intValue truncates, so 12.7 gives 12 pixels; a null value throws NullPointerException.
        widget.setPadding(widget.getPaddingLeft(), widget.getPaddingTop(), widget.getPaddingRight(), value.intValue());
    }

    // XORs each character with a repeating five-value mask
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 57;
                    break;
            }
            // Index i uses the mask for i modulo 5, so index 7 gets the case-2 mask; applying the
            // routine twice restores the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
