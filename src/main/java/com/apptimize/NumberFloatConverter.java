package com.apptimize;

public class NumberFloatConverter implements
Converter<Number, Float> {

    @Override
    public Number toNumber(Float float1) {
        return float1;
    }

    @Override
    public Float toFloat(Number number) {
        return number.floatValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Float> getTargetType() {
        return Float.class;
    }
}
