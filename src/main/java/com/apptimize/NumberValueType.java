/*
 * A ValueType whose value class is always Number; the narrower subclass it is given is only stored
 * and returned by getNumberType.
 */
package com.apptimize;

/** A number value type that names the Number subclass its values take. */
public class NumberValueType extends ValueType<Number> {
    private final Class<? extends Number> numberType;

    protected NumberValueType(String name, Class<? extends Number> numberType) {
        super(name, Number.class);
        this.numberType = numberType;
    }

    public Class<? extends Number> getNumberType() {
        return numberType;
    }
}
