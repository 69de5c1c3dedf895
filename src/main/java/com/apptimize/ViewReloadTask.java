/*
 * Wraps ViewTrackingManager.reload() as a BaseTask, so a reload can be handed to whatever runs
 * tasks.
 */
package com.apptimize;

class ViewReloadTask extends BaseTask {
    final ViewTrackingManager viewTrackingManager;

    ViewReloadTask(ViewTrackingManager viewTrackingManager) {
        this.viewTrackingManager = viewTrackingManager;
    }

    @Override
    public void run() {
        viewTrackingManager.reload();
    }
}
