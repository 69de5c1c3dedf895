package com.apptimize;

import android.widget.TextView;

/**
 * Adapters that apply gravity values to text views.
 */
public abstract class TextGravity implements Mapper<Integer, TextView> {
    public static final TextGravity HORIZONTAL = new HorizontalGravityAdapter();
    public static final TextGravity VERTICAL = new VerticalGravityAdapter();

    /**
     * Sets the gravity bits of the current gravity with the new given gravity bits.
     * @param mask The mask of the gravity bits to override;
     */
    static void setGravityBits(TextView view, final int gravity, final int mask) {
        final int currentGravity = view.getGravity();
        view.setGravity((currentGravity & ~mask) | (gravity & mask));
    }
}
