/*
 * Converts between a property's Number value and an int view value. Going toward the view narrows
 * with intValue, so 2.9 becomes 2.
 */
package com.apptimize;

/** Number values for int view properties. */
public class IntValueConverter implements Converter<Number, Integer> {
    @Override
    public Number toValue(Integer viewValue) {
        return viewValue;
    }

    @Override
    public Integer toViewValue(Number value) {
        // A null value throws here, since intValue is called on it.
        return value.intValue();
    }

    @Override
    public Class<Number> getValueClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getViewValueClass() {
        return Integer.class;
    }
}
