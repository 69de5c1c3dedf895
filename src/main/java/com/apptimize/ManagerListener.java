/*
 * Passes each tracked event to SyncManager.sendTrackedEvent with the same name, kind and
 * properties; an experiment lookup is accepted and produces nothing.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears what the ExperimentManager records and sends each tracked event live to the dashboard.
 */
class ManagerListener {
    private final SyncManager syncManager;

    ManagerListener(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    // A variant was looked up; the dashboard link has no message for it.
    void onExperimentUsed(long experimentId) {
    }

    void onEventTracked(String eventName, TrackedEventKind kind, Map<String, Object> properties) {
        syncManager.sendTrackedEvent(eventName, kind, properties);
    }
}
