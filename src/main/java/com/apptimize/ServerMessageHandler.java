package com.apptimize;

import org.json.JSONObject;

class ServerMessageHandler implements ServerEvents {

    final ViewTrackingManager manager;

    ServerMessageHandler(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSnapshotLoaded(JSONObject args) {
        manager.snapshotManager.loadSnapshot(args);
    }

    @Override
    public void onSnapshotRequested(JSONObject args) {
        manager.snapshotManager.flush();
    }

    @Override
    public void onStylesReceived(JSONObject args) {
        manager.dispatcher.enqueue(new WysiwygActivityCallback(this, args));
    }

    @Override
    public void onRefreshRequested(JSONObject args) {
        manager.postUpdate();
    }

    @Override
    public void onDelayedEvent(JSONObject args) {
        manager.dispatcher.post(new DelayedEventTask(this, args));
    }

    @Override
    public void onContextDataReceived(JSONObject args) {
        manager.contextProvider.load(args);
    }

    @Override
    public void onDisconnected() {
        manager.postUpdate();
        manager.snapshotManager.reset();
    }
}
