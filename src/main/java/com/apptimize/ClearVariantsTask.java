/*
 * Passes a new ClearEnrollmentsTask, with itself as owner, to TaskDispatcher.runOnCallingThread.
 */
package com.apptimize;

/** Clears the forced variants: runs ClearEnrollmentsTask on the calling thread, as RemoveVariantTask does for one variant. */
final class ClearVariantsTask extends BaseTask {
    @Override
    public void run() {
        TaskDispatcher.runOnCallingThread(new ClearEnrollmentsTask(this));
    }
}
