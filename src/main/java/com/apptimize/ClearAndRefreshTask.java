package com.apptimize;

class ClearAndRefreshTask extends BaseTask {
    final RefreshScheduler outer;
    ClearAndRefreshTask(final RefreshScheduler outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public void run() {
        synchronized (this) {
            this.outer.owner.pendingTask = null;
            this.outer.owner.refresh();
        }
    }
}
