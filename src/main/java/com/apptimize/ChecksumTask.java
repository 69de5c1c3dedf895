package com.apptimize;

class ChecksumTask extends BaseTask {
    final long msgChecksum;
    final long myChecksum;
    final MessageHandler3 owner;
    final String name;

    ChecksumTask(MessageHandler3 owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Logger.runSafely(MessageHandler3.tag, new ChecksumVerifier(this));
    }
}
