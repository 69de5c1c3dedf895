/*
 * Forwards each signed delta unchanged to ExperimentManager.updatePreviewCount; no count is kept
 * here.
 */
package com.apptimize;

/** Passes the changes of the number of open previews from a PreviewCountSource to ExperimentManager. */
class PreviewCountListener {
    final ExperimentManager manager;

    PreviewCountListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onCountChanged(int delta) {
        manager.updatePreviewCount(delta);
    }
}
