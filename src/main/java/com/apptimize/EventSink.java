/*
 * Queue control (stop, isStopped, flush, releaseFlush) sits beside three enqueue methods that
 * carry the data in.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

// The event queue's API: events, user-id changes and upload results go in here.
interface EventSink {
    void stop();

    boolean isStopped();

    void flush();

    void releaseFlush();

    void enqueueUserId(String userId);

    void enqueueEvent(RequestBuilder<?, ?> event, FlushMode flush);

    void enqueueResponse(List<JSONObject> records, HttpURLConnection response);
}
