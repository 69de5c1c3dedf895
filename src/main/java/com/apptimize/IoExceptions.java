/*
 * Wraps any throwable in an IOException that keeps it as the cause.
 */
package com.apptimize;

import java.io.IOException;

class IoExceptions {
    public static IOException toIOException(Throwable t) {
        return new IOException(t);
    }
}
