/*
 * Dispatches a sync client Message by its what code. Code 1 is a change notice, 2 an update and 4
 * registration. Code 3 goes to the listener as foreground or background, and 5 disables the client
 * and Apptimize. Any other code goes to superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {
    final SyncClientHandler dispatcher;
    final Message msg;

    MessageDispatchTask(SyncClientHandler dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Read once, so all checks in this dispatch agree; when it is 0, each case returns right
        // after its own action.
        int flowFlag = SyncHub.flag;
        // with a non-zero flow flag each case falls through to the next handler
        switch (msg.what) {
            case 1:
                dispatcher.client.onChangeNotice(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 2:
                dispatcher.client.onUpdate(msg);
                if (flowFlag == 0) {
                    return;
                }
            case 4:
                dispatcher.client.onRegistered();
                if (flowFlag == 0) {
                    return;
                }
            case 3:
                // With no listener, case 3 ends here whatever the flag is.
                if (dispatcher.client.listener == null) {
                    return;
                }
                // A non-zero arg1 means foreground. With the flag at 0 only one callback runs; for
                // example, arg1 1 calls onForeground and returns.
                if (msg.arg1 != 0) {
                    dispatcher.client.listener.onForeground();
                    if (flowFlag == 0) {
                        return;
                    }
                }
                dispatcher.client.listener.onBackground();
                if (flowFlag == 0) {
                    return;
                }
            case 5:
                // The client is marked disabled before Apptimize.disable() is called.
                dispatcher.client.disabled = true;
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
