package com.apptimize;

class ChecksumTask extends BaseTask {
    final long msgChecksum;
    final long myChecksum;
    final SyncClient owner;
    final String name;

    ChecksumTask(SyncClient owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Logger.runSafely(SyncClient.tag, new ChecksumVerifier(this));
    }
}
