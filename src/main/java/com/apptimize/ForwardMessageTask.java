package com.apptimize;

import android.os.Message;

class ForwardMessageTask extends BaseTask {
    final Message msg;
    final MessageHandler3 owner;

    ForwardMessageTask(MessageHandler3 owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.route(msg);
    }
}
