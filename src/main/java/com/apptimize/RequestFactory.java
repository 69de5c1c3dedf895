package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {
    SocketConnection createRequest(URI uri, Callback2 callback, List<Pair<String,String>> headers);
}
