package com.apptimize;

/**
 * Callback that receives a {@link Result}.
 */
public interface ResultCallback {
    void onResult(Result result);
}
