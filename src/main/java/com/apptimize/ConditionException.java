/*
 * Unchecked, so parsing code can throw it without throws clauses.
 */
package com.apptimize;

// Thrown when metadata holds a rule or condition that cannot be used.
class ConditionException extends RuntimeException {
    ConditionException(String message) {
        super(message);
    }
}
