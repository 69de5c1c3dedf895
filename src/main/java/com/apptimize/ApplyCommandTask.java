/*
 * Passes the command's JSON arguments unchanged to the handler's manager.setEditorMetadata, on the
 * thread that runs the task.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Runs the dashboard's "apply" command on the activity bridge.
 */
class ApplyCommandTask extends BaseTask {
    final ServerMessageHandler handler;
    final JSONObject args;

    ApplyCommandTask(ServerMessageHandler handler, JSONObject args) {
        this.handler = handler;
        this.args = args;
    }

    @Override
    public void run() {
        handler.manager.setEditorMetadata(args);
    }
}
