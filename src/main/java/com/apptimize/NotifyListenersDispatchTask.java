package com.apptimize;

class NotifyListenersDispatchTask extends BaseTask {
    final StateManager processor;
    NotifyListenersDispatchTask(final StateManager processor) {
        super();
        this.processor = processor;
    }
    
    @Override
    public void run() {
        Logger.runSafely(StateManager.className, new NotifyListenersTask(this));
    }
}
