/*
 * Two constants with no fields or behavior attached to them.
 */
package com.apptimize;

// Whether a queued event is written to the database right away or waits for the next upload.
enum FlushMode {
    DEFERRED,
    IMMEDIATE
}
