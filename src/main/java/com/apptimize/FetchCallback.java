/*
 * FetchUrlRunner makes exactly one of these two calls for each URL it downloads.
 */
package com.apptimize;

import java.util.Set;

// Receives the outcome of downloading one id list.
interface FetchCallback {
    void onFetchComplete(String url, Set<String> ids);

    void onFetchFailed(String url);
}
