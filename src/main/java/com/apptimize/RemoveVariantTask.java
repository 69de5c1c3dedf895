/*
 * Runs a RemoveEnrollmentTask through TaskDispatcher.runOnCallingThread; that task reads variantId
 * back from this object.
 */
package com.apptimize;

final class RemoveVariantTask extends BaseTask {
    final Long variantId;

    RemoveVariantTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskDispatcher.runOnCallingThread(new RemoveEnrollmentTask(this));
    }
}
