/*
 * Activity callback that applies preview data from a server command to the activity through
 * applyExperiments, which records the data's version and parses its experiments.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityCallback extends ActivityCallback {
    final JSONObject wysiwygData;
    final ServerMessageHandler handler;

    WysiwygActivityCallback(ServerMessageHandler handler, JSONObject wysiwygData) {
        this.handler = handler;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        handler.manager.applyExperiments(activity, wysiwygData);
    }
}
