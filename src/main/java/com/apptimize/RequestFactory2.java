package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class RequestFactory2 implements RequestFactory {
    RequestFactory2(ConnectionManager manager) {
        this.owner = manager;
    }

    @Override
    public SocketConnection createRequest(URI uri, Callback2 callback, List<Pair<String, String>> headers) {
        return new SocketConnection(uri, callback, headers);
    }

    final ConnectionManager owner;
}
