package com.apptimize;

class TrackedRunnable extends BaseTask {

    final QueuedRunnable owner;

    TrackedRunnable(QueuedRunnable queuedRunnable) {
        this.owner = queuedRunnable;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread previousThread = this.owner.this$0.runningThread;
            this.owner.this$0.runningThread = Thread.currentThread();
            try {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.beginRunnable(this.owner.val$runnable);
                }
                this.owner.val$runnable.run();
            } finally {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.endTask();
                }
                this.owner.this$0.runningThread = previousThread;
            }
        }
    }
}
