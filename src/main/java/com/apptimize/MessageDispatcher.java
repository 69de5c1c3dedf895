package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Handler of the router's messages to a sync client (the client-side twin of MessageHandler2).
class MessageDispatcher extends Handler {
    final MessageHandler3 handler;

    MessageDispatcher(MessageHandler3 handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message message) {
        Logger.runSafely(MessageHandler3.tag, new MessageDispatchTask(this, message));
    }

    // Invokes the base Handler implementation.
    void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
