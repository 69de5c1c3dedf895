/*
 * T is the property's value type and V the view type. read and apply get and set the property on a
 * view, and getSetterMethod throws when no setter is found.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Reads and writes one property of a view class, and names the setter that the app would call. */
public interface Mapper<T, V> {
    Class<V> getViewClass();

    Method getSetterMethod() throws NoSuchMethodException;

    T read(V view);

    void apply(V view, T value);
}
