/*
 * Finds the part of a bitmap that changed since the previous call by keeping two pixel buffers and
 * comparing them byte by byte. computeDirtyRect either resets both buffers from the bitmap and
 * reports the whole bitmap as changed, or copies the new pixels into the buffer chosen by
 * currentBuffer, flips that index, and lets findChangedBounds scan both buffers together. The
 * buffers and lastBounds persist between calls, so one tracker should receive successive frames of
 * the same view in order.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class DirtyRegionTracker {
    private static final String TAG = DirtyRegionTracker.class.getSimpleName();
    /**
     * Holds the previous and the latest frame; which index holds which alternates and is tracked
     * by currentBuffer.
     */
    private ByteBuffer[] buffers = new ByteBuffer[2];
    private int currentBuffer = 1; // flips back and forth
    private Rect lastBounds = new Rect();

    public Rect computeDirtyRect(Bitmap bitmap) {
        Rect dirtyRect;

        int bitmapSize = bitmap.getHeight() * bitmap.getRowBytes();
        // A first call or any change in size or byte count reallocates through saveFrame and marks
        // the full bitmap dirty, so a 100x50 bitmap yields Rect(0, 0, 100, 50).
        if (buffers[0] == null || bitmapSize != buffers[0].capacity() || !sameSize(bitmap)) {
            saveFrame(bitmap);
            dirtyRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmap.copyPixelsToBuffer(buffers[currentBuffer]);
            buffers[currentBuffer].rewind();

            // Flipping makes the next frame overwrite the older buffer; the scan only tests bytes
            // for inequality, so it does not matter which index is newer.
            currentBuffer = 1 - currentBuffer;
            // Integer division of the row stride by the width, so rowBytes 400 and width 100 give
            // 4 bytes per pixel.
            int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
            dirtyRect = findChangedBounds(bitmap.getWidth(),
                    bitmap.getHeight(),
                    bitmap.getRowBytes(),
                    bytesPerPixel);
            // The scan can stop early, so both positions are reset so that the next copy and scan
            // start at byte zero.
            buffers[0].rewind();
            buffers[1].rewind();

            if (BaseTask.debugEnabled) {
                ViewSnapshot.counter++;
            }
        }

        return dirtyRect;
    }

    private void saveFrame(Bitmap bitmap) {
        int size = bitmap.getHeight() * bitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(size);
        buffers[1] = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        currentBuffer = 1;
        lastBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        Rect newBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return newBounds.width() == lastBounds.width() && newBounds.height() == lastBounds.height();
    }

    // return the bounds of the first and last different pixels
    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        int counter = ViewSnapshot.counter;
        // Starting left and top at MAX_VALUE and right and bottom at zero lets the check after the
        // loop tell that no byte differed.
        int left = Integer.MAX_VALUE;
        int right = 0;
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int i = 0; i < buffers[0].capacity(); i ++) {
            byte oldByte = buffers[0].get();
            byte newByte = buffers[1].get();

            if (newByte != oldByte) {
                // Maps a byte offset to a pixel: with rowBytes 400 and 4 bytes per pixel, i = 810
                // gives x = 10 / 4 = 2 and y = 810 / 400 = 2.
                int x = (i % rowBytes) / bytesPerPixel;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = i / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            // a non-zero counter stops the scan after the first byte
            if (counter != 0) {
                break;
            }
        }

        // With no differing byte, left stays above right, so null means nothing changed and
        // callers must handle it.
        if (left > right || top > bottom) {
            return null;
        }

        // Bounds are inclusive up to here; adding one makes right and bottom exclusive as Rect
        // expects, clamped to the bitmap size.
        bottom = Math.min(height, bottom + 1);
        right = Math.min(width, right + 1);

        return new Rect(left, top, right, bottom);
    }
}
