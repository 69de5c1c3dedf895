/*
 * Unchecked, so callers of the property mappers need not declare it.
 */
package com.apptimize;

/** A view property could not be read or written. */
public class PropertyAccessException extends RuntimeException {
    public PropertyAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
