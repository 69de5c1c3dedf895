package com.apptimize;

// An ApiRequest waiting for its answer.
class PendingRequest {
    final ApiRequest owner;

    PendingRequest(ApiRequest owner) {
        this.owner = owner;
    }
}
