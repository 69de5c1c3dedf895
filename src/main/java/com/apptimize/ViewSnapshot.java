package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ViewSnapshot {
    public boolean enabled;
    public Rect bounds;
    public ByteArrayOutputStream buffer;
    public double scale;
    public static int counter;

    final SnapshotManager owner;

    public ViewSnapshot(SnapshotManager owner) {
        this.owner = owner;
        this.enabled = false;
        this.scale = 1;
    }
}
