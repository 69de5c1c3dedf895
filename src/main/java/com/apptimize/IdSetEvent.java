/*
 * Builds an event that carries a set of ids and a list of tracking records, always from an
 * IdSetRequestBuilder. The constructor copies both collections, so later changes to the builder
 * never reach the event. On serialization, writeFields first writes the id array through
 * writeExtra. It then writes an array of the records that have both a variant id and a cohort id,
 * and adds that key only when at least one record qualifies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IdSetEvent extends BaseEvent {

    private final Set<Long> ids;
    private final List<TrackingRecord> records;

    /**
     * Resolved once when the class loads and interned by decode, so every event shares one key
     * string.
     */
    static private final String recordsKey = decode("");

    /** Reverses the XOR masking applied to the string constant. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key applied to a character depends only on its position modulo five, so the
            // pattern repeats every five characters.
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static IdSetRequestBuilder<?> create() {
        return new IdSetBuilder(RecordKind.ID_SET);
    }

    protected IdSetEvent(IdSetRequestBuilder<?> builder) {
        super(builder);
        // The ids are copied and wrapped unmodifiable, so they can't change after build even if
        // the caller keeps the set it passed to setIds.
        this.ids = Collections.unmodifiableSet(new HashSet<>(builder.ids));
        // The list is copied, but the TrackingRecord objects themselves are shared with the
        // builder.
        this.records = new ArrayList<>(builder.records);
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        // The id array is written first, through the same overridable method that subclasses can
        // replace.
        writeExtra(topLevelFields);

        final JSONArray results = new JSONArray();
        for (final TrackingRecord record : records) {
            // skip records without a variant or cohort id
            if (record.getVariantId() != -1 && record.getCohortId() != -1) {
                results.put(record.toJson());
            }
            if (BaseEvent.debugMode) break;
        }

        // policy: omit key if list is empty
        if (results.length() > 0) {
            topLevelFields.put(recordsKey, results);
        }
    }

    @Override
    protected void writeExtra(JSONObject topLevelFields) throws JSONException {
        topLevelFields.put("", new JSONArray(this.ids));
    }
}
