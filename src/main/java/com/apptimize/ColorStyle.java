/*
 * A view style that holds one color int. It changes nothing on a controller and renders as a plain
 * color drawable, which the base class then passes to the host for decoration.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Set style attribute to a color.
 */
public class ColorStyle extends ViewStyle {
    public ColorStyle(StyleHost host, int color) {
        super(host);
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }

    @Override
    public void applyTo(StyleController controller) {
        // Do nothing
    }

    /**
     * Builds a new ColorDrawable on each call and ignores the previous style, so two calls give
     * two separate drawables of the same color.
     */
    @Override
    public Drawable createDrawable(ViewStyle previous) {
        return new ColorDrawable(this.color);
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Decodes a masked string literal.
     */
    private static String decode(String encoded) {
        // XORs each character with a key picked by its position modulo five and interns the
        // result; empty input returns at once.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * The color.
     */
    private int color;
    private static final String label = decode("");

}
