/*
 * When run, writes its label at debug level under ExperimentManager's log tag.
 */
package com.apptimize;

/** The last step of a reload after the attributes changed: logs what caused it. */
class AttributeReloadTask extends BaseTask {
    final String label;

    AttributeReloadTask(String label) {
        this.label = label;
    }

    @Override
    public void run() {
        Logger.debug(ExperimentManager.LOG_TAG, label);
    }
}
