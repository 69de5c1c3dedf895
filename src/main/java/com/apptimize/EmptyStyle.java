/*
 * A view style with a null host that neither changes the controller nor yields a drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A style without a host that creates no drawable.
 */
public class EmptyStyle extends ViewStyle {
    /**
     * The host is null, which getDrawable tolerates: the null from createDrawable makes it return
     * before it asks the host to decorate.
     */
    public EmptyStyle() {
        super(null);
    }

    @Override
    public void applyTo(StyleController controller) {
        // Do nothing
    }

    /**
     * Returning null tells getDrawable to skip decoration and return null itself.
     */
    @Override
    public Drawable createDrawable(ViewStyle previous) {
        return null;
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Decodes a masked string literal.
     */
    private static String decode(String encoded) {
        // Same per-position XOR masking as the other styles, with its own five keys; empty input
        // returns at once.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private static final String label = decode("");

}
