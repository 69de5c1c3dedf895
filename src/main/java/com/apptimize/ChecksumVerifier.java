/*
 * Compares the remote checksum held by the task with the local one. On a mismatch it resets the
 * synced object behind the bridge registered under the task's name; if no such bridge exists, it
 * does nothing.
 */
package com.apptimize;

// Reloads a synced object from storage when its checksum differs from the one another process reported.
class ChecksumVerifier implements Runnable {
    final ChecksumTask task;

    ChecksumVerifier(ChecksumTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.remoteChecksum != task.localChecksum) {
            Bridge bridge = task.client.hub.bridgeFor(task.name);
            if (bridge != null) {
                bridge.target.reset();
            }
        }
    }
}
