package com.apptimize;

import android.os.Message;

class PollMessageTask extends ApptimizeConfig {
    final Message msg;
    final MessageHandler2 handler;

    PollMessageTask(MessageHandler2 handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int flowFlag = ConfigSnapshot.flag;
        // with a non-zero flow flag each case falls through to the next handler
        switch (msg.what) {
            case 1:
                handler.owner.handleBind(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 2:
                handler.owner.handleStart(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 3:
                handler.owner.handleStop(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 4:
                handler.owner.handleResume(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 5:
                handler.owner.handlePause(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 6:
                handler.owner.handleIdle();
                if (flowFlag == 0) {
                    return;
                }
            default:
                MessageHandler2.handleDefault(handler, msg);
                return;
        }
    }
}
