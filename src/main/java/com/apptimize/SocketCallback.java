/*
 * Receives socket events: opening, text or binary messages, failure codes and exceptions.
 */
package com.apptimize;

public interface SocketCallback {
    void onOpen();
    void onString(String response);
    void onBytes(byte[] bytes);
    void onFailure(int code, String message);
    void onError(Exception exception);
}
