/*
 * An event holding only the fields its BaseEvent parent writes; writeFields adds nothing, and
 * create() hands out a builder whose source is RecordKind.EMPTY.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyRecord extends BaseEvent {

    public static EmptyRecordRequestBuilder<?> create() {
        return new EmptyRecordBuilder(RecordKind.EMPTY);
    }

    protected EmptyRecord(EmptyRecordRequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject object) { }

}
