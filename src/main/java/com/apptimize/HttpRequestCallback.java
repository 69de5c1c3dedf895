/*
 * Hooks for an HTTP request's start, cancel, finish and typed response.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface HttpRequestCallback<T> {
   void onResponse(T result, HttpURLConnection connection);

   void onStart();

   void onCancel();

   void onFinish();
}
