package com.apptimize;

/** Clears the forced variants: runs VariantResetTask on the calling thread, as VariantSubmitTask does for one variant. */
final class VariantService extends BaseTask {
    @Override
    public void run() {
        TaskDispatcher.runOnCallingThread(new VariantResetTask(this));
    }
}
