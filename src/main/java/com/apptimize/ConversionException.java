/*
 * A checked exception, so callers must catch or declare it.
 */
package com.apptimize;

/** A style could not be converted. */
public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
