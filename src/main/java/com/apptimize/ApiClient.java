/*
 * accepted starts false; as an AtomicBoolean it can be set and read from different threads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

// Client of a server call whose answer says whether the server accepted the request.
class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    final AtomicBoolean accepted = new AtomicBoolean(false);
}
