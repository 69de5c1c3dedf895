/*
 * Builds a new SocketConnection for each URI, callback and header list; the connection manager
 * given at construction is held but not passed to the connections.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketRequestFactory implements RequestFactory {
    SocketRequestFactory(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public SocketConnection createRequest(URI uri, SocketCallback callback, List<Pair<String, String>> headers) {
        return new SocketConnection(uri, callback, headers);
    }

    final ConnectionManager manager;
}
