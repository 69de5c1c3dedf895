/*
 * Sets a TextView's text size in raw pixels from a Float. resolveSetter finds a setter by
 * reflection, while apply calls setTextSize directly.
 */
package com.apptimize;

import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * For setting the value of TextView.textSize, in pixels.
 */
final class TextSizeProperty extends ReflectivePropertyMapper<Float, TextView> {
    // Setter name, stored masked
    private static final String methodName = decode("");

    TextSizeProperty(Class widgetType, Class valueType, String propertyName) {
        super(widgetType, valueType, propertyName);
    }

    @Override
    public Method resolveSetter() throws NoSuchMethodException {
        // Needs a public TextView method with the stored name and an int then a float parameter,
        // otherwise throws NoSuchMethodException.
        return TextView.class.getMethod(methodName, new Class[]{Integer.TYPE, Float.TYPE});
    }

    @Override
    public void apply(TextView widget, Float value) {
        // With COMPLEX_UNIT_PX, 24f means 24 device pixels on every screen, whereas the
        // one-argument setTextSize reads it as scaled pixels; a null value fails when unboxed.
        widget.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }

    // XORs each character with a repeating five-value mask
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 125;
                    break;
            }
            // Index i uses the mask for i modulo 5, so index 5 reuses the case-0 mask; applying
            // the routine twice restores the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
