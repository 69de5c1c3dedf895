/*
 * One method for each dashboard command, each taking the command's JSON arguments, plus refresh
 * with no arguments, for an implementation to act on.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the dashboard's UI commands that SyncManager.handleCommand does not handle itself.
 */
interface CommandHandler {
    void updateCommand(JSONObject args);

    void queryCommand(JSONObject args);

    void previewCommand(JSONObject args);

    void requestCommand(JSONObject args);

    void applyCommand(JSONObject args);

    void loadCommand(JSONObject args);

    void refresh();
}
