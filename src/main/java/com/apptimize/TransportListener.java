/*
 * Bridges Transport to SyncManager. getHeaders supplies the upgrade-request headers from the
 * SyncManager's ids. The open, message and close callbacks flip its ready flag, send the variables
 * and hand each parsed command over.
 */
package com.apptimize;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Passes the dashboard link's events to the SyncManager: open, each server command, close.
 */
class TransportListener {
    private final SyncManager syncManager;

    TransportListener(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    // Who is connecting: sent with the upgrade request.
    List<Pair<String, String>> getHeaders() {
        List<Pair<String, String>> headers = new ArrayList<>();
        addHeader(headers, "X-Api-Key", syncManager.apiKey);
        addHeader(headers, "X-User-Id", syncManager.userId);
        addHeader(headers, "X-Device-Id", syncManager.deviceId);
        return headers;
    }

    private static void addHeader(List<Pair<String, String>> headers, String name, String value) {
        // A null id gets no header at all.
        if (value != null) {
            headers.add(new Pair<>(name, value));
        }
    }

    // A fresh link: the server learns the app's code-declared variables; commands wait for the ready command.
    void onOpen() {
        syncManager.setReady(false);
        syncManager.sendVariables();
    }

    void onMessage(JSONObject body, ScopedTaskRunner runtime) {
        try {
            syncManager.handleCommand(body, runtime);
        } catch (UnsupportedOperationException e) {
            Logger.warn(SyncManager.logTag, String.valueOf(body), e);
        }
    }

    void onClose() {
        // Transport calls this from closed(), after a socket failure or error.
        syncManager.setReady(false);
    }
}
