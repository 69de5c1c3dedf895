/*
 * Unchecked subtype of ApptimizeRuntimeException that carries no message, cause or state of its
 * own.
 */
package com.apptimize;

public class ApptimizeException2 extends ApptimizeRuntimeException {
}
