package com.apptimize;

final class VariantSubmitTask extends ApptimizeConfig {
    final Long variantId;

    VariantSubmitTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskRunner.runOnMainThread(new VariantTrackingTask(this));
    }
}
