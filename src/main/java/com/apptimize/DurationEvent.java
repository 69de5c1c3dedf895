/*
 * Builds a duration event from a builder spec and copies the spec's start and end times into the
 * event. createSpec supplies a builder of the duration kind. writeFields adds both times to the
 * event's JSON output.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DurationEvent extends BaseEvent {
    private long startMillis, endMillis;
    public static DurationRequestBuilder<?> createSpec() {
        return new DurationEventBuilder(EventKind.DURATION);
    }

    protected DurationEvent(DurationRequestBuilder<?> spec) {
        super(spec);
        this.startMillis = spec.startMillis;
        this.endMillis = spec.endMillis;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", startMillis);
        json.put("", endMillis);
    }

    // The summary carries no extra fields
    @Override
    protected void writeExtra(JSONObject json) {
    }
}
