package com.apptimize;

class FlushTask extends BaseTask {
    final ViewTrackingManager viewTrackingManager;

    FlushTask(ViewTrackingManager viewTrackingManager) {
        this.viewTrackingManager = viewTrackingManager;
    }

    @Override
    public void run() {
        viewTrackingManager.reload();
    }
}
