package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SessionDurationTask extends BaseEvent {

    private long sessionEnd;
    private long sessionStart2;
    private long sessionDuration;

    static public SessionRequestBuilder<?> createTask() {
        return new StringBuilderRequest(RecordKind.SESSION_DURATION);
    }

    protected SessionDurationTask(SessionRequestBuilder<?> builder) {
        super(builder);
        sessionStart2 = builder.sessionStart;
        sessionEnd = builder.sessionEnd;
        sessionDuration = builder.sessionDuration;
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        object.put("", sessionEnd);
        object.put("", sessionStart2);
        object.put("", sessionDuration);
    }

    @Override
    protected void writeExtra(JSONObject object) {
    }
}
