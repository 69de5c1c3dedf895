/*
 * Unchecked exception base that is built either empty or wrapping a cause.
 */
package com.apptimize;

public class ApptimizeRuntimeException extends RuntimeException {
    public ApptimizeRuntimeException(){

    }
    public ApptimizeRuntimeException(Throwable e){
        super(e);
    }
}
