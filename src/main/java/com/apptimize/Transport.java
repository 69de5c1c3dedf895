/*
 * Keeps at most one WebSocket to the dashboard. start() asks the RequestFactory for a
 * SocketConnection and connects it, and the socket calls back through SocketCallback. stop(),
 * reconnect() and the failure paths tear the connection down. Incoming text frames are parsed into
 * JSONObjects and handed, with the runtime, to the TransportListener. Outgoing messages go out as
 * text only while connected. All connection state is guarded by this object's monitor, and
 * listener calls are made after leaving it.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live link to the dashboard: one WebSocket from the RequestFactory, JSON text frames both ways.
 */
class Transport implements SocketCallback {
    static final String TAG = Transport.class.getSimpleName();

    private final URI uri;
    private final RequestFactory requestFactory;
    private final TransportListener listener;
    private final ScopedTaskRunner runtime;

    /**
     * Non-null from start() until stop() or a failure; while it is set, start() does nothing.
     */
    private SocketConnection connection;
    /**
     * Set only by onOpen, so send() drops messages between start() and the socket opening.
     */
    private boolean connected;

    Transport(String apiBaseUrl, RequestFactory requestFactory, TransportListener listener, ScopedTaskRunner runtime) {
        this.uri = toSocketUri(apiBaseUrl);
        this.requestFactory = requestFactory;
        this.listener = listener;
        this.runtime = runtime;
    }

    // The socket talks to the same host and path as the base URL, over ws/wss instead of http/https.
    private static URI toSocketUri(String apiBaseUrl) {
        if (apiBaseUrl == null) {
            return null;
        }
        URI base = URI.create(apiBaseUrl);
        String scheme = base.getScheme();
        if ("https".equalsIgnoreCase(scheme)) {
            scheme = "wss";
        } else if ("http".equalsIgnoreCase(scheme)) {
            scheme = "ws";
        }
        return URI.create(scheme + apiBaseUrl.substring(base.getScheme().length()));
    }

    synchronized void start() {
        if (connection != null) {
            return;
        }
        // Headers are read from the listener on every start, so a reconnect sends the current ids.
        connection = requestFactory.createRequest(uri, this, listener.getHeaders());
        connection.connect();
    }

    synchronized void stop() {
        if (connection == null) {
            return;
        }
        connection.close();
        connection = null;
        // Unlike closed(), stop does not notify the listener.
        connected = false;
    }

    synchronized void reconnect() {
        stop();
        start();
    }

    synchronized void send(JSONObject message) {
        if (!connected) {
            return;
        }
        connection.send(message.toString());
    }

    synchronized boolean isConnected() {
        return connected;
    }

    String getServerName() {
        return uri.getHost();
    }

    @Override
    public void onOpen() {
        synchronized (this) {
            // A stop() between connecting and opening has already cleared the connection, so the
            // late open is ignored.
            if (connection == null) {
                return;
            }
            connected = true;
        }
        listener.onOpen();
    }

    @Override
    public void onString(String response) {
        JSONObject body;
        try {
            body = new JSONObject(response);
        } catch (JSONException e) {
            // A frame that is not a JSON object is logged and dropped; the link stays open.
            Logger.warn(TAG, response, e);
            return;
        }
        listener.onMessage(body, runtime);
    }

    @Override
    public void onBytes(byte[] bytes) {
        Logger.debug(TAG, String.valueOf(bytes.length));
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.debug(TAG, code + message);
        closed();
    }

    @Override
    public void onError(Exception exception) {
        Logger.warn(TAG, String.valueOf(uri), exception);
        closed();
    }

    // The server or the network ended the link; a later start() opens a new one.
    private void closed() {
        synchronized (this) {
            if (connection != null) {
                connection.close();
            }
            connection = null;
            connected = false;
        }
        listener.onClose();
    }
}
