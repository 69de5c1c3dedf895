package com.apptimize;

/**
 * Owner of the RequestFactory2 that opens the dashboard link; the start-up code that builds SyncManager makes one.
 */
class ConnectionManager {
}
