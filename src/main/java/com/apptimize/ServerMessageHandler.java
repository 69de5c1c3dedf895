/*
 * Maps each sync-manager command onto the view tracking manager. Update and query go to the report
 * manager, and preview runs against an activity through the bridge. Apply is posted as a task, and
 * load goes to the worker.
 */
package com.apptimize;

import org.json.JSONObject;

class ServerMessageHandler implements CommandHandler {

    final ViewTrackingManager manager;

    ServerMessageHandler(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void updateCommand(JSONObject args) {
        manager.reportManager.loadSnapshot(args);
    }

    @Override
    public void queryCommand(JSONObject args) {
        manager.reportManager.flush();
    }

    @Override
    public void previewCommand(JSONObject args) {
        manager.bridge.dispatch(new WysiwygActivityCallback(this, args));
    }

    @Override
    public void requestCommand(JSONObject args) {
        manager.postUpdate();
    }

    @Override
    public void applyCommand(JSONObject args) {
        manager.bridge.post(new ApplyCommandTask(this, args));
    }

    @Override
    public void loadCommand(JSONObject args) {
        manager.worker.load(args);
    }

    @Override
    public void refresh() {
        // Queues a view reload first and then resets the report manager's state.
        manager.postUpdate();
        manager.reportManager.reset();
    }
}
