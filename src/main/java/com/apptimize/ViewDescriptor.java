/*
 * Builds a separate copy by serializing the tracker's description to a string and parsing it back
 * into this object.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** The descriptor of a tracked view (its class and child index), as JSON. */
class ViewDescriptor extends JSONObject {
    ViewDescriptor(ViewTracker tracker, View view) throws JSONException {
        super(tracker.describe(view).toJson().toString());
    }
}
