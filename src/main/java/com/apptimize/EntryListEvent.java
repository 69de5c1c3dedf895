/*
 * An event whose only own field is its list of AttributeMap entries, written by writeFields as one
 * JSON array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EntryListEvent extends BaseEvent {

    private final List<AttributeMap> entries;

    static public EntryListRequestBuilder<?> create() {
        return new EntryListBuilder(RecordKind.ENTRY_LIST);
    }

    protected EntryListEvent(EntryListRequestBuilder<?> builder) {
        super(builder);
        // A copy of the builder's list, so later changes to the list given to setEntries do not
        // reach a built event; the maps inside are shared, and a null list throws
        // NullPointerException here.
        entries = new ArrayList<>(builder.entries);
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        object.put("", AttributeMap.toJsonArray(entries));
    }
}
