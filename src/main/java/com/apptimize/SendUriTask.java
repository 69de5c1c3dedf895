/*
 * Task that wraps a URI in a two-field JSON message and queues it on the report manager. It logs
 * an error instead of queueing if building the JSON fails.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class SendUriTask extends BaseTask {
    /**
     * STRINGS[2] is a key set to the constant STRINGS[0], STRINGS[1] is the key for the URI's
     * string form, and STRINGS[3] is the error log text.
     */
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};
    final ReportManager reportManager;
    final URI uri;

    SendUriTask(ReportManager reportManager, URI uri) {
        this.reportManager = reportManager;
        this.uri = uri;
    }

    // Reverses the XOR cipher applied to this class's string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 68;
                    break;
            }
            // The cast back to char keeps each result at 16 bits; keys below 128 change only the
            // low seven bits of a character.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STRINGS[2], STRINGS[0]);
            jsonObject.put(STRINGS[1], uri.toString());
            // If put throws, this line is skipped, so a failed build queues nothing.
            reportManager.queueMessage(jsonObject);
        } catch(JSONException e) {
            Logger.error(ReportManager.TAG, STRINGS[3], e);
        }
    }
}
