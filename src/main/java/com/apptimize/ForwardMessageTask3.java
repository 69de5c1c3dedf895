package com.apptimize;

import android.os.Message;

class ForwardMessageTask3 extends BaseTask {
    final Message msg;
    final MessageHandler3 owner;

    ForwardMessageTask3(MessageHandler3 owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.route(msg);
    }
}
