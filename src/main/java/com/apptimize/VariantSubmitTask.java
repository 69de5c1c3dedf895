package com.apptimize;

final class VariantSubmitTask extends BaseTask {
    final Long variantId;

    VariantSubmitTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskDispatcher.runOnCallingThread(new VariantTrackingTask(this));
    }
}
