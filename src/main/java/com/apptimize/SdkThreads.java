package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The SDK's shared background executor (daemon threads). */
class SdkThreads {
    static final Executor defaultExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, SdkThreads.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });
}
