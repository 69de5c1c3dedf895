/*
 * Single-method interface for a parameterless action run through call().
 */
package com.apptimize;

public interface Callback {

    void call();
}
