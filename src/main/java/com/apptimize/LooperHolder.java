/*
 * Wraps a HandlerThread named after this class. create starts the thread before returning, so
 * getLooper can be called at once; HandlerThread.getLooper blocks until the thread has made its
 * Looper.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

// A started background thread whose Looper runs a sync handler.
class LooperHolder {
    private final HandlerThread thread;

    private LooperHolder(HandlerThread thread) {
        this.thread = thread;
    }

    static LooperHolder create() {
        HandlerThread thread = new HandlerThread(LooperHolder.class.getSimpleName());
        thread.start();
        return new LooperHolder(thread);
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
