/*
 * Runnable that takes the expected activity from its owning PostActivityTask and passes it to that
 * task's bridge through attachActivity.
 */
package com.apptimize;

class ActivityResumeTask extends BaseTask {
    final PostActivityTask owner;

    ActivityResumeTask(PostActivityTask postActivityTask) {
        this.owner = postActivityTask;
    }

    @Override
    public void run() {
        this.owner.activityBridge.attachActivity(this.owner.expectedActivity);
    }
}
