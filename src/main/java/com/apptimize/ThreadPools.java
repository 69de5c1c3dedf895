/*
 * Two static executors created when the class loads. The cached pool creates threads on demand and
 * reuses idle ones; the single-thread executor runs submissions one at a time in submission order.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared thread pools: a background pool, and MAIN, one thread that runs dispatched work in order.
 */
final class ThreadPools {
    static final ExecutorService executor = Executors.newCachedThreadPool();
    static final ExecutorService MAIN = Executors.newSingleThreadExecutor();
}
