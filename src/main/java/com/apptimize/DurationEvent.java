package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DurationEvent extends BaseEvent3 {
    private long startMillis, endMillis;
    public static DurationBuilder<?> createSpec() {
        return new DefaultDurationBuilder(EventType.DURATION);
    }

    protected DurationEvent(DurationBuilder<?> spec) {
        super(spec);
        this.startMillis = DurationBuilder._access$1800(spec);
        this.endMillis = DurationBuilder._access$1900(spec);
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
