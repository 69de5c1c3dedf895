/*
 * Runs an Android message loop on its own thread and hands its Looper to other threads through a
 * one-shot latch.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    final EventUploader uploader;
    private Looper looper;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    LooperThread(EventUploader uploader) {
        this.uploader = uploader;
    }

    public Looper getLooper() {
        try {
            // Blocks until run has prepared the Looper, so the thread must be started first.
            this.readyLatch.await();
            return this.looper;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        // Counted down only after looper is assigned, so a waiter never receives null.
        this.readyLatch.countDown();
        Looper.loop();
    }
}
