/*
 * Task that reads one property's current value from a view and stores it in the view tracker's
 * boundValues map, keyed by the property. If reading fails, it logs at info level with the
 * property name and stores nothing, so any earlier value for that property stays in the map.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask extends BaseTask {
    /**
     * STRINGS[0] prefixes the log message for property access failures and STRINGS[1] prefixes the
     * one for JSON failures.
     */
    private static final String[] STRINGS = {decode(""), decode("")};
    final ViewTracker viewTracker;
    final ViewProperty property;
    final View view;

    PropertyValueTask(ViewTracker viewTracker, ViewProperty property, View view) {
        this.viewTracker = viewTracker;
        this.property = property;
        this.view = view;
    }

    // Reverses the XOR cipher applied to this class's string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key cycles every five characters; for example, index 7 gives 7 % 5 = 2, which
        // selects key 102.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            // getValue runs before put, so if it throws, the map is left unchanged.
            viewTracker.boundValues.put(property, property.getValue(view));
        } catch (JSONException e) {
            // The exception is passed to the logger together with the message, which is STRINGS[1]
            // followed by the property name.
            Logger.info(ViewTracker.TAG, STRINGS[1] + property.getName(), e);
        } catch (PropertyAccessException e) {
            Logger.info(ViewTracker.TAG, STRINGS[0] + property.getName(), e);
        }
    }
}
