/*
 * Keeps the ApiClient it belongs to, fixed at construction.
 */
package com.apptimize;

// One call of an ApiClient.
class ApiRequest {
    final ApiClient owner;

    ApiRequest(ApiClient owner) {
        this.owner = owner;
    }
}
