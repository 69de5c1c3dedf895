/*
 * Hands each message, wrapped in a PollMessageTask, to Logger.runSafely. superHandleMessage
 * exposes the base Handler handling, which other classes cannot reach through super.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RouterHandler extends Handler {
    final ProcessSyncRouter processSyncRouter;

    RouterHandler(ProcessSyncRouter processSyncRouter, Looper looper) {
        super(looper);
        this.processSyncRouter = processSyncRouter;
    }

    @Override
    public void handleMessage(Message message) {
        Logger.runSafely(ProcessSyncRouter.className, new PollMessageTask(this, message));
    }

    // Invokes the base Handler implementation.
    void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
