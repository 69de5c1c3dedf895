/*
 * Identity converter for Boolean properties: both directions return their argument unchanged, and
 * both value classes report the same Class object that was passed to forType.
 */
package com.apptimize;

/** Boolean values passed through unchanged. */
public class BooleanValueConverter implements Converter<Boolean, Boolean> {
    private final Class<Boolean> type;

    private BooleanValueConverter(Class<Boolean> type) {
        this.type = type;
    }

    /**
     * This is the only way to build one, since the constructor is private.
     */
    public static BooleanValueConverter forType(Class<Boolean> type) {
        return new BooleanValueConverter(type);
    }

    @Override
    public Boolean toValue(Boolean viewValue) {
        return viewValue;
    }

    @Override
    public Boolean toViewValue(Boolean value) {
        return value;
    }

    @Override
    public Class<Boolean> getValueClass() {
        return type;
    }

    @Override
    public Class<Boolean> getViewValueClass() {
        return type;
    }
}
