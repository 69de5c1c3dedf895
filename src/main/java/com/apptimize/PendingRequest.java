/*
 * Wraps a single ApiRequest and holds it unchanged.
 */
package com.apptimize;

// An ApiRequest waiting for its answer.
class PendingRequest {
    final ApiRequest request;

    PendingRequest(ApiRequest request) {
        this.request = request;
    }
}
