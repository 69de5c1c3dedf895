/*
 * Captures a StateManager transition, the old and new Snapshot plus its UpdateType. On run, it
 * delivers the transition to the processor's listeners through NotifyTransitionListenersTask
 * inside Logger.runSafely.
 */
package com.apptimize;

class NotifyTransitionTask extends BaseTask {
    final Snapshot from;
    final Snapshot to;
    final UpdateType updateType;
    final StateManager processor;
    NotifyTransitionTask(final StateManager processor, final Snapshot from, final Snapshot to, final UpdateType updateType) {
        super();
        this.processor = processor;
        this.from = from;
        this.to = to;
        this.updateType = updateType;
    }
    
    @Override
    public void run() {
        Logger.runSafely(StateManager.className, new NotifyTransitionListenersTask(this));
    }
}
