/*
 * Runs a NotifyConfigClearedTask through Logger.runSafely under StateManager's class name, passing
 * itself so that the inner task can reach the processor held here.
 */
package com.apptimize;

class NotifyConfigClearedDispatchTask extends BaseTask {
    final StateManager processor;
    NotifyConfigClearedDispatchTask(final StateManager processor) {
        super();
        this.processor = processor;
    }
    
    @Override
    public void run() {
        Logger.runSafely(StateManager.className, new NotifyConfigClearedTask(this));
    }
}
