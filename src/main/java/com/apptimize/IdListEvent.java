/*
 * Immutable event that takes a limit, a set of ids and a list of tracking records from its builder
 * and writes them as top-level JSON fields. The key for the records array is built once in the
 * static initializer, before any instance exists. writeFields writes the limit and then the ids as
 * an array. It then writes a records array holding only entries whose variant and cohort ids are
 * both set, and leaves that key out when no entry qualifies.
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

class IdListEvent extends BaseEvent {

    /**
     * Field name for the records array, assigned once when the class initializes.
     */
    private static final String recordsKey;

    // Decodes the encoded string constant.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        // A one-character input goes to the transform first. Any other length goes to the end
        // check first, which sends control back to the transform one character at a time until pos
        // reaches the length.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    // Each character is XORed with a key chosen by its position modulo 5, so five
                    // keys repeat in a cycle; for example, position 7 gives 7 % 5 = 2 and uses the
                    // third key.
                    switch (pos % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 3;
                            break;
                        case 2:
                            key = 16;
                            break;
                        case 3:
                            key = 75;
                            break;
                        default:
                            key = 23;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= pos) {
                // The transformed buffer is interned and stored as recordsKey, which completes
                // class initialization.
                String decoded = new String(buffer).intern();
                int end = limit;
                recordsKey = decoded;
                break;
            }
            state = 0;
        }
    }

    public static SetListRequestBuilder<?> create() {
        return new IdListBuilder(EventKind.ID_LIST);
    }

    private final int limit;
    private final Set<Long> ids;
    private final List<TrackingRecord> entries;

    protected IdListEvent(SetListRequestBuilder<?> builder) {
        super(builder);
        limit = builder.limit;
        // Copying into a fresh set means duplicate ids appear once and later builder changes do
        // not reach the event; the set is also read-only, and entries get their own list copy.
        ids = Collections.unmodifiableSet(new HashSet<>(builder.ids));
        entries = new ArrayList<>(builder.entries);
    }

    @Override
    protected void writeFields(JSONObject topLevelFields) throws JSONException {
        // The debug flag is read once, so the whole loop sees a single value.
        boolean debug = BaseEvent.debugMode;

        topLevelFields.put("", limit);
        topLevelFields.put("", new JSONArray(ids));
        // Only entries with both ids set are reported.
        JSONArray records = new JSONArray();
        // -1 marks an unset id, and a record missing either id is skipped. In debug mode the loop
        // stops after the first entry, whether or not that entry qualified.
        for (TrackingRecord record : entries) {
            if (record.getVariantId() != -1 && record.getCohortId() != -1) {
                records.put(record.toJson());
            }
            if (debug) {
                break;
            }
        }
        // With no qualifying record the key is omitted rather than written as an empty array.
        if (records.length() > 0) {
            topLevelFields.put(recordsKey, records);
        }
    }
}
