/*
 * Thrown by ReflectivePropertyMapper when reflection finds no getter or setter; because it extends
 * PropertyAccessException, any handler for that type also catches it.
 */
package com.apptimize;

/** The view class has no accessor for the property. */
public class MissingPropertyException extends PropertyAccessException {
    public MissingPropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
