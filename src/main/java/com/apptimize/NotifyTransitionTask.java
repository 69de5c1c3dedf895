package com.apptimize;

class NotifyTransitionTask extends BaseTask {
    final Snapshot from;
    final Snapshot to;
    final ProcessOrigin onOtherProcess;
    final MetaDataProcessor processor;
    NotifyTransitionTask(final MetaDataProcessor processor, final Snapshot from, final Snapshot to, final ProcessOrigin onOtherProcess) {
        super();
        this.processor = processor;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }
    
    @Override
    public void run() {
        Logger.execute(MetaDataProcessor.className, new NotifyTransitionListenersTask(this));
    }
}
