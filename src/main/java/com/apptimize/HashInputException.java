/*
 * A checked exception that carries only a message and no cause.
 */
package com.apptimize;

// Thrown when a cohort names a hash input of an unknown kind.
class HashInputException extends Exception {
    HashInputException(String message) {
        super(message);
    }
}
