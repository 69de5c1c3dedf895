package com.apptimize;

public interface Callback2 {
    void onComplete();
    void onString(String response);
    void onBytes(byte[] bytes);
    void onFailure(int code, String message);
    void onError(Exception exception);
}
