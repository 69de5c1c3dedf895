/*
 * Contract for opening a SocketConnection to a URI with a callback and string-pair headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {
    SocketConnection createRequest(URI uri, SocketCallback callback, List<Pair<String,String>> headers);
}
