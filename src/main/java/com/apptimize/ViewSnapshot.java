/*
 * Mutable holder for a view capture, with an enabled flag, bounds, a byte buffer and a scale. It
 * is tied to the ReportManager that owns it and starts disabled at scale 1.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ViewSnapshot {
    public boolean enabled;
    public Rect bounds;
    public ByteArrayOutputStream buffer;
    public double scale;
    public static int counter;

    final ReportManager owner;

    public ViewSnapshot(ReportManager owner) {
        this.owner = owner;
        this.enabled = false;
        this.scale = 1;
    }
}
