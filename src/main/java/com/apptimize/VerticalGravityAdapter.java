/*
 * Exposes just the vertical part of TextView gravity. read masks with VERTICAL_GRAVITY_MASK, so
 * CENTER (0x11) reads as CENTER_VERTICAL (0x10), and apply passes the same mask to setGravityBits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The vertical gravity bits of a text view. */
class VerticalGravityAdapter extends TextGravity {
    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return TextView.class.getMethod("setGravity", int.class);
    }

    @Override
    public Integer read(TextView view) {
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Override
    public void apply(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.VERTICAL_GRAVITY_MASK);
    }
}
