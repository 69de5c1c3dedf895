/*
 * Task that queues a JSON message holding a view hierarchy and the report manager's metadata. It
 * then sends a screenshot for its activity and bitmap with that hierarchy attached. The screenshot
 * is sent even if building the message fails, in which case only a warning is logged and no
 * hierarchy message is queued.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewHierarchyTask extends BaseTask {
    /**
     * STRINGS[2] is a key set to the constant STRINGS[0], STRINGS[1] and STRINGS[3] are the keys
     * for the hierarchy and the metadata, and STRINGS[4] is the warning text.
     */
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode("")};
    final ReportManager reportManager;
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;

    ViewHierarchyTask(ReportManager reportManager, JSONArray viewHierarchy,
            Activity activity, Bitmap shotBitmap) {
        this.reportManager = reportManager;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    // Reverses the XOR cipher applied to this class's string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each index picks its key by i % 5; for example, index 9 gives 4, which falls to the
        // default key 113.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STRINGS[2], STRINGS[0]);
            jsonObject.put(STRINGS[1], viewHierarchy);
            // metadata is read when the task runs, not when it is constructed, so the message
            // carries the report manager's state at that moment.
            jsonObject.put(STRINGS[3], reportManager.metadata);
            reportManager.queueMessage(jsonObject);
        } catch (JSONException e) {
            // The caught exception is not passed to the warning, so its cause does not appear in
            // the log.
            Logger.warn(ReportManager.TAG, STRINGS[4]);
        }
        // The hierarchy and false are passed here, whereas CaptureScreenshotTask passes null and
        // true.
        reportManager.sendScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
