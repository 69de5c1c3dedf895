/*
 * Converts like IntValueConverter, except that toValue widens the int view value to the configured
 * number class, so a value read from a view matches the property's type. With Long.class, 5
 * becomes 5L; with Double.class, it becomes 5.0. Any other class, Integer included, gets the
 * Integer back unchanged.
 */
package com.apptimize;

/** Int view values shown as the number type of the property's value type (Integer, Long, Float or Double). */
public class IntegerConverter implements Converter<Number, Integer> {
    private final Class<? extends Number> numberType;

    public IntegerConverter(Class<? extends Number> numberType) {
        this.numberType = numberType;
    }

    @Override
    public Number toValue(Integer viewValue) {
        // A null view value maps to null here, unlike toViewValue, which needs a non-null number.
        if (viewValue == null) {
            return null;
        }
        if (numberType == Long.class) {
            return viewValue.longValue();
        }
        if (numberType == Float.class) {
            return viewValue.floatValue();
        }
        if (numberType == Double.class) {
            return viewValue.doubleValue();
        }
        return viewValue;
    }

    @Override
    public Integer toViewValue(Number value) {
        // Any Number narrows with intValue, so 3.7 gives 3.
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
