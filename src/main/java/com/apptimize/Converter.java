/*
 * Two-way mapping between property values and view values, with each side's runtime class.
 */
package com.apptimize;

/** Converts between a property's value (S, as in JSON) and the value that the view takes (T). */
public interface Converter<S, T> {
    S toValue(T viewValue);

    T toViewValue(S value);

    Class<S> getValueClass();

    Class<T> getViewValueClass();
}
