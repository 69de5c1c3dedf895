/*
 * Routes a Message to the process sync router by its what code. Code 1 registers, 2 handles sync
 * data, 3 broadcasts an update, 4 handles a request, 5 a release and 6 pauses all. Any other code
 * goes to superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class PollMessageTask extends BaseTask {
    final Message msg;
    final RouterHandler handler;

    PollMessageTask(RouterHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // with a non-zero flow flag each case falls through to the next handler
        switch (msg.what) {
            case 1:
                handler.processSyncRouter.handleRegister(msg);
                // SyncHub.flag is read afresh at each check, so a change made during dispatch
                // affects the later cases.
                if (SyncHub.flag == 0) {
                    return;
                }
            case 2:
                handler.processSyncRouter.handleSyncData(msg);
                if (SyncHub.flag == 0) {
                    return;
                }
            case 3:
                handler.processSyncRouter.broadcastUpdate(msg);
                if (SyncHub.flag == 0) {
                    return;
                }
            case 4:
                handler.processSyncRouter.handleRequest(msg);
                if (SyncHub.flag == 0) {
                    return;
                }
            case 5:
                handler.processSyncRouter.handleRelease(msg);
                if (SyncHub.flag == 0) {
                    return;
                }
            case 6:
                handler.processSyncRouter.pauseAll();
                if (SyncHub.flag == 0) {
                    return;
                }
            // Reached directly for unknown codes, and after case 6 only when the flag is non-zero.
            default:
                handler.superHandleMessage(msg);
                return;
        }
    }
}
