package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * Holds a reference to the TransactionTooLargeException class.
 */
class TransactionTooLargeHolder {
    public static Class<TransactionTooLargeException> exceptionType = TransactionTooLargeException.class;
}
