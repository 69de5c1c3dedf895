/*
 * Carries a remote and a local checksum for a named item. When run, it hands itself to a
 * ChecksumVerifier through Logger.runSafely under the sync client's log tag.
 */
package com.apptimize;

class ChecksumTask extends BaseTask {
    final long remoteChecksum;
    final long localChecksum;
    final SyncClient client;
    final String name;

    ChecksumTask(SyncClient client, String name, long remoteChecksum, long localChecksum) {
        this.client = client;
        this.name = name;
        this.remoteChecksum = remoteChecksum;
        this.localChecksum = localChecksum;
    }

    @Override
    public void run() {
        Logger.runSafely(SyncClient.tag, new ChecksumVerifier(this));
    }
}
