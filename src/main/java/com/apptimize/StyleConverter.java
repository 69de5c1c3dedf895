package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Turns a style of one kind into another representation; also reads a view's drawable back as a style. */
public interface StyleConverter<E extends ViewStyle> {
    Class<E> getType();

    Object convert(E style);

    /** No drawable is the empty style, a colour drawable a colour style; other drawables cannot be read. */
    static ViewStyle fromDrawable(Drawable drawable) {
        if (drawable == null) {
            return new EmptyStyle();
        }
        if (drawable instanceof ColorDrawable) {
            return new ColorStyle(new StyleHost(), ((ColorDrawable) drawable).getColor());
        }
        throw new PropertyAccessException(drawable.getClass().getName(), null);
    }
}
