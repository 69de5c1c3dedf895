/*
 * Activity callbacks carrying an identifier that Diagnostics assigns at construction.
 */
package com.apptimize;

public abstract class ActivityCallback implements ActivityListener {
    String uniqueId = Diagnostics.identify(this);

    public String getUniqueId() {
        return uniqueId;
    }
}
