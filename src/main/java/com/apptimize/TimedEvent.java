/*
 * Measured event that adds an optional page index to the timestamp and duration passed to
 * MeasuredEvent. It supplies its key through getKey and writes the page index in writeFields, both
 * using decoded constants.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedEvent extends MeasuredEvent {
    /**
     * STRINGS[0] is the value returned by getKey, and STRINGS[1] is the JSON field name for
     * pageIndex.
     */
    private static final String[] STRINGS = {decode(""), decode("")};
    /**
     * May be null, because it is a boxed Integer taken as-is from the constructor.
     */
    private final Integer pageIndex;

    public TimedEvent(long timestampMs, double duration, Integer pageIndex) {
        super(timestampMs, duration);
        this.pageIndex = pageIndex;
    }

    // Reverses the XOR cipher applied to this class's string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Keys repeat every five characters; for example, index 5 wraps back to case 0 and key 64.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        // With a null pageIndex, JSONObject.put removes the name instead of storing null, so the
        // field is absent from the output.
        jsonObject.put(STRINGS[1], pageIndex);
    }

    @Override
    protected String getKey() {
        return STRINGS[0];
    }

    public Integer getPageIndex() {
        return pageIndex;
    }
}
