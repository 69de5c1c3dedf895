/*
 * Runs the owner's runnable while recording the current thread in owner.runningThread, and puts
 * back the previous value afterwards. When a diagnostics tracer is set, it reports begin and end
 * events around the run.
 */
package com.apptimize;

class TrackedRunnable extends BaseTask {

    final QueuedRunnable owner;

    TrackedRunnable(QueuedRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Locking this instance means concurrent calls to run on the same TrackedRunnable execute
        // one at a time.
        synchronized (this) {
            // The previous thread is saved so that a nested run on the same thread restores the
            // outer value instead of leaving its own.
            Thread previousThread = this.owner.runningThread;
            this.owner.runningThread = Thread.currentThread();
            try {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.beginRunnable(this.owner.runnable);
                }
                this.owner.runnable.run();
            } finally {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.endTask();
                }
                // This restore happens in the finally block, so runningThread is reset even if the
                // runnable throws.
                this.owner.runningThread = previousThread;
            }
        }
    }
}
