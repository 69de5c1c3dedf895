package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {
    final MessageDispatcher dispatcher;
    final Message msg;

    MessageDispatchTask(MessageDispatcher dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        int flowFlag = SyncHub.flag;
        // with a non-zero flow flag each case falls through to the next handler
        switch (msg.what) {
            case 1:
                dispatcher.handler.processMessage(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 2:
                dispatcher.handler.handleMessage(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 4:
                dispatcher.handler.handleRefresh();
                if (flowFlag == 0) {
                    return;
                }
            case 3:
                if (dispatcher.handler.listener == null) {
                    return;
                }
                if (msg.arg1 != 0) {
                    dispatcher.handler.listener.onForeground();
                    if (flowFlag == 0) {
                        return;
                    }
                }
                dispatcher.handler.listener.onBackground();
                if (flowFlag == 0) {
                    return;
                }
            case 5:
                dispatcher.handler.disabled = true;
                Apptimize.disable();
                if (flowFlag == 0) {
                    return;
                }
            default:
                dispatcher.superHandleMessage(msg);
                return;
        }
    }
}
