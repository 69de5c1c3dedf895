/*
 * Pairs a readiness query with a handler that receives each callback message.
 */
package com.apptimize;

public interface EventCallback {
    boolean isReady();

    void onEvent(CallbackMessage message);
}
