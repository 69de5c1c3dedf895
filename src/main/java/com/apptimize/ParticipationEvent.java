/*
 * Built from a ParticipationRequestBuilder, the event copies the builder's time and tracking
 * record, and writeFields adds them to the JSON under participationTime and record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The participation in an experiment: when it happened and which variant it counts for.
class ParticipationEvent extends BaseEvent {
    private final long timeMillis;
    private final TrackingRecord record;

    /**
     * Returns a fresh Builder with EventKind.PARTICIPATION as its source.
     */
    static ParticipationRequestBuilder<?> create() {
        return new Builder(EventKind.PARTICIPATION);
    }

    ParticipationEvent(ParticipationRequestBuilder<?> builder) {
        super(builder);
        this.timeMillis = builder.timeMillis;
        this.record = builder.record;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("participationTime", timeMillis);
        // record must be set on the builder before build, because toJson is called on it here.
        json.put("record", record.toJson());
    }

    /** The concrete builder. */
    static class Builder extends ParticipationRequestBuilder<Builder> {
        Builder(EventSource source) {
            super(source);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
