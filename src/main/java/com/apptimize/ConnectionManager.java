package com.apptimize;

/**
 * Owner of the SocketRequestFactory that opens the dashboard link; the start-up code that builds SyncManager makes one.
 */
class ConnectionManager {
}
