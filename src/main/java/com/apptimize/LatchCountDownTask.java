/*
 * Counts the latch down once while holding the uploader's monitor, so it cannot interleave with
 * other code synchronized on that uploader.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownTask extends BaseTask {
    final EventUploader uploader;
    final CountDownLatch latch;

    LatchCountDownTask(EventUploader uploader, CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (uploader) {
            latch.countDown();
        }
    }
}
