/*
 * Event built from an UploadSummaryRequestBuilder. The constructor copies the builder's first
 * sequence, last sequence and server time, writeFields writes those three numbers, and writeExtra
 * adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class UploadSummaryEvent extends BaseEvent {

    private long lastSequence;
    private long firstSequence;
    private long serverTime;

    /**
     * Starting point: chain the setters on the returned builder, then call build().
     */
    static public UploadSummaryRequestBuilder<?> create() {
        return new UploadSummaryBuilder(RecordKind.SESSION_DURATION);
    }

    protected UploadSummaryEvent(UploadSummaryRequestBuilder<?> builder) {
        super(builder);
        firstSequence = builder.firstSequence;
        lastSequence = builder.lastSequence;
        serverTime = builder.serverTime;
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        object.put("", lastSequence);
        object.put("", firstSequence);
        object.put("", serverTime);
    }

    @Override
    protected void writeExtra(JSONObject object) {
    }
}
