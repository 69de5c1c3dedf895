/*
 * Hands one Android Message to its sync client's route method, on whichever thread executes the
 * task.
 */
package com.apptimize;

import android.os.Message;

class ForwardMessageTask extends BaseTask {
    final Message msg;
    final SyncClient owner;

    ForwardMessageTask(SyncClient owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.route(msg);
    }
}
