package com.apptimize;

import org.json.JSONObject;

class ServerMessageHandler implements CommandHandler {

    final ViewTrackingManager manager;

    ServerMessageHandler(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void updateCommand(JSONObject args) {
        manager.snapshotManager.loadSnapshot(args);
    }

    @Override
    public void queryCommand(JSONObject args) {
        manager.snapshotManager.flush();
    }

    @Override
    public void previewCommand(JSONObject args) {
        manager.dispatcher.dispatch(new WysiwygActivityCallback(this, args));
    }

    @Override
    public void requestCommand(JSONObject args) {
        manager.postUpdate();
    }

    @Override
    public void applyCommand(JSONObject args) {
        manager.dispatcher.post(new DelayedEventTask(this, args));
    }

    @Override
    public void loadCommand(JSONObject args) {
        manager.contextProvider.load(args);
    }

    @Override
    public void refresh() {
        manager.postUpdate();
        manager.snapshotManager.reset();
    }
}
