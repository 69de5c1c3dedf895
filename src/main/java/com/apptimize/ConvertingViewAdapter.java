/*
 * Adapts a Drawable mapper into a ViewStyle mapper: reads turn the view's drawable into a style,
 * and writes derive a new drawable from the requested style and the current one.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ConvertingViewAdapter<V extends View> implements Mapper<ViewStyle, V>
{
    private Mapper<Drawable, V> delegate;
    private StyleController controller;
    private static final String tag = ConvertingViewAdapter.class.getSimpleName();

    public ConvertingViewAdapter(StyleController controller, Mapper<Drawable, V> delegate)
    {
        this.controller = controller;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass()
    {
        return delegate.getViewClass();
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return delegate.getSetterMethod();
    }

    @Override
    public void apply(V view, ViewStyle style)
    {
        // The current style is read before the delegate writes, since the controller is given the
        // old style first and the new drawable is built relative to it.
        ViewStyle oldStyle = read(view);
        oldStyle.applyTo(controller);
        delegate.apply(view, style.getDrawable(oldStyle));
    }

    @Override
    public ViewStyle read(V view)
    {
        return StyleConverter.fromDrawable(delegate.read(view));
    }
}
