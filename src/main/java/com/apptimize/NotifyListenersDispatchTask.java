package com.apptimize;

class NotifyListenersDispatchTask extends BaseTask {
    final MetaDataProcessor processor;
    NotifyListenersDispatchTask(final MetaDataProcessor processor) {
        super();
        this.processor = processor;
    }
    
    @Override
    public void run() {
        Logger.execute(MetaDataProcessor.className, new NotifyListenersTask(this));
    }
}
