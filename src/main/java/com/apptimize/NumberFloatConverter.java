/*
 * Adapts between Number values and Float view values: a Float widens to Number unchanged, and any
 * Number narrows to float.
 */
package com.apptimize;

public class NumberFloatConverter implements
Converter<Number, Float> {

    @Override
    public Number toValue(Float value) {
        return value;
    }

    @Override
    public Float toViewValue(Number number) {
        // Doubles and large longs can lose precision here, and a null number throws
        // NullPointerException.
        return number.floatValue();
    }

    @Override
    public Class<Number> getValueClass() {
        return Number.class;
    }

    @Override
    public Class<Float> getViewValueClass() {
        return Float.class;
    }
}
