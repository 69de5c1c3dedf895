/*
 * Receives the router's messages on the looper it is given. Each message goes, together with this
 * handler, to a new MessageDispatchTask, which Logger.runSafely runs under the sync client's tag.
 * The task can reach the base Handler behaviour only through superHandleMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Handler of the router's messages to a sync client (the client-side twin of RouterHandler).
class SyncClientHandler extends Handler {
    final SyncClient client;

    /**
     * The looper decides which thread handleMessage runs on; the client is kept so the dispatch
     * task can reach it.
     */
    SyncClientHandler(SyncClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message message) {
        Logger.runSafely(SyncClient.tag, new MessageDispatchTask(this, message));
    }

    // Invokes the base Handler implementation.
    void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
