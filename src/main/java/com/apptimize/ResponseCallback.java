/*
 * Handles the JSON reply to a request. A reply whose chosen field equals an expected value marks
 * the owning request as accepted, and the other outcomes are logged.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseCallback implements HttpRequestCallback<JSONObject> {
    ResponseCallback(PendingRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        // optString gives an empty string for a missing field, so a reply without it falls through
        // to the warning. On a match, the flag is set and info is logged; the warning with the
        // full reply is written as well only when DebugFlags.enabled is set.
        if (ResponseCallback.messages[2].equals(response.optString(ResponseCallback.messages[1]))) {
            pendingRequest.request.owner.accepted.set(true);
            Logger.info(ApiClient.TAG, ResponseCallback.messages[3]);
            if (!DebugFlags.enabled) {
                return;
            }
        }
        Logger.warn(ApiClient.TAG, ResponseCallback.messages[4] + response.toString());
    }

    @Override
    public void onStart() {
        // The start of the request is logged at error level, while the finish is only logged at
        // verbose level.
        Logger.error(ApiClient.TAG, ResponseCallback.messages[0]);
    }

    @Override
    public void onCancel() {
        Logger.error(ApiClient.TAG, ResponseCallback.messages[5]);
    }

    @Override
    public void onFinish() {
        Logger.verbose(ApiClient.TAG, ResponseCallback.messages[6]);
    }

    /**
     * Decodes a masked string literal.
     */
    private static String decode(String encoded) {
        // Unlike the other decoders, this one guards the loop instead of returning early, so empty
        // input still yields an interned empty string.
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    final PendingRequest pendingRequest;
    private static final String[] messages;

    static {
        messages = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }
}
