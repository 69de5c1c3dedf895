package com.apptimize;

import org.json.JSONObject;

class EmptyTask extends BaseEvent {

    public static EmptyRequestBuilder<?> create() {
        return new DefaultEventBuilder(RecordKind.EMPTY);
    }

    protected EmptyTask(EmptyRequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject object) { }

}
