/*
 * Carries the message of a setup failure, such as a bad property; setup logs and keeps it instead
 * of throwing.
 */
package com.apptimize;

/**
 * A checked failure of the SDK's setup, such as an unknown property.
 */
public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
