package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class EntryListTask extends BaseEvent3 {

    private final List<com.apptimize.VersionValue> entries;

    static public FieldListRequestBuilder<?> createTask() {
        return new EntryListBuilder(TaskKeys.ENTRY_LIST);
    }

    protected EntryListTask(FieldListRequestBuilder<?> builder) {
        super(builder);
        entries = new ArrayList<>(builder.records);
    }

    @Override
    protected void writeFields(JSONObject object) {
        object.put("", com.apptimize.VersionValue.toJsonArray(entries));
    }
}
