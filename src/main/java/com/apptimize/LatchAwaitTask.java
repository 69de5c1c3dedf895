/*
 * Ensures the uploader's handler and then waits at most one second for the latch to reach zero.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchAwaitTask extends BaseTask {
    final EventUploader uploader;
    final CountDownLatch latch;

    LatchAwaitTask(EventUploader uploader, CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            uploader.ensureHandler();
            // The boolean result is ignored, so a timeout and a released latch both simply end the
            // task.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
