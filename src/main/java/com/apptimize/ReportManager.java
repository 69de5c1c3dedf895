/*
 * Reports the screen to the editor through a SyncManager, and only while that manager can send.
 * flush dispatches an ActivitySnapshotCallback through the bridge, while notifyUpdated schedules
 * the ScreenCaptureTask held by retryScheduler. Bitmaps captured on the UI thread are handed to
 * background tasks, and buildScreenshotMessage turns them into JSON messages. The namespace, the
 * version and the dirty-region tracker are shared state, replaced by reset, loadSnapshot and
 * sendScreenshot under this object's lock.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the dashboard editor the current screen: its view tree and its screenshots, each screenshot a new
 * version of a namespace, and after the first one only the rectangle that changed.
 */
class ReportManager {
    static final String TAG = ReportManager.class.getSimpleName();

    final ViewTrackingManager manager;
    private final SyncManager syncManager;
    private final ActivityBridge bridge;
    final DelayedScheduler retryScheduler;

    int screenshotVersion;
    String bitmapNamespace;
    /**
     * Starts empty. setVersion adds a version key, and setEditorMetadata replaces the whole
     * object, dropping that key unless the editor's object also has it.
     */
    JSONObject metadata = new JSONObject();
    private DirtyRegionTracker dirtyRegionTracker = new DirtyRegionTracker();
    /**
     * Held weakly, so remembering the last reported activity does not keep it from being garbage
     * collected.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    ReportManager(ViewTrackingManager manager, SyncManager syncManager, Settings settings, ActivityBridge bridge) {
        this.manager = manager;
        this.syncManager = syncManager;
        this.bridge = bridge;
        // The scheduler is built around a single ScreenCaptureTask, which notifyUpdated later
        // schedules.
        this.retryScheduler = settings.createScheduler(new ScreenCaptureTask(this, bridge));
        // reset gives the manager a namespace before any screenshot is taken.
        reset();
    }

    void queueMessage(JSONObject message) {
        if (syncManager != null) {
            // With no SyncManager, the message is dropped.
            syncManager.sendOrQueue(message);
        }
    }

    private boolean linked() {
        return syncManager != null && syncManager.canSend();
    }

    // The editor asks for the screen: the view tree and a full screenshot.
    void flush() {
        if (!linked()) {
            return;
        }
        bridge.dispatch(new ActivitySnapshotCallback(this));
    }

    // The views changed: a screenshot of what changed follows shortly.
    void notifyUpdated() {
        if (!linked()) {
            return;
        }
        retryScheduler.scheduleAtMost(200L);
    }

    // Starts a new screenshot namespace: versions restart and the next screenshot is full.
    synchronized void reset() {
        screenshotVersion = 0;
        // A random UUID string, so every reset yields a new namespace name.
        bitmapNamespace = UUID.randomUUID().toString();
        dirtyRegionTracker = new DirtyRegionTracker();
    }

    void setVersion(String version) {
        try {
            metadata.put("version", version);
        } catch (JSONException e) {
            Logger.warn(TAG, version, e);
        }
    }

    // Metadata from the editor, sent back with each view tree.
    void setEditorMetadata(JSONObject args) {
        metadata = args;
        // After the metadata is replaced, a capture is requested through notifyUpdated.
        notifyUpdated();
    }

    // The editor names the screenshot it holds; the next screenshots continue from it.
    synchronized void loadSnapshot(JSONObject args) {
        // Example: {"namespace":"n2","version":5} arriving while on n1 switches to n2 with a fresh
        // tracker and version 5; any key that is missing keeps its current value.
        String namespace = args.optString("namespace", bitmapNamespace);
        if (!namespace.equals(bitmapNamespace)) {
            bitmapNamespace = namespace;
            dirtyRegionTracker = new DirtyRegionTracker();
        }
        screenshotVersion = args.optInt("version", screenshotVersion);
        flush();
    }

    // On the UI thread: the view tree and the screenshot, sent in the background.
    void reportActivity(Activity activity) {
        JSONArray viewHierarchy;
        try {
            // Built on the calling UI thread; a JSON failure logs a warning and sends nothing, not
            // even the screenshot.
            viewHierarchy = manager.buildViewData(activity);
        } catch (JSONException e) {
            Logger.warn(TAG, String.valueOf(activity), e);
            return;
        }
        Bitmap shotBitmap = capture(activity);
        // Only the finished tree and bitmap cross to the executor, which keeps encoding work off
        // the UI thread.
        ThreadPools.executor.submit(new ViewHierarchyTask(this, viewHierarchy, activity, shotBitmap));
    }

    // On the UI thread after a frame: a screenshot only.
    void captureScreenshot(Activity activity) {
        Bitmap shotBitmap = capture(activity);
        ThreadPools.executor.submit(new CaptureScreenshotTask(this, activity, shotBitmap));
    }

    private static Bitmap capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, and createBitmap would throw for
        // it, so null is returned and buildScreenshotMessage later raises ScreenNotDrawnException.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // partial: only the changed rectangle; otherwise (and for another activity) the full screen.
    synchronized void sendScreenshot(Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy, boolean partial) {
        // A full capture, or a partial one from a different activity than the last, replaces the
        // tracker so this bitmap is not compared against another screen.
        if (!partial || lastActivity.get() != activity) {
            dirtyRegionTracker = new DirtyRegionTracker();
            lastActivity = new WeakReference<>(activity);
        }
        // Runs inline while holding this object's lock, so it cannot interleave with reset or
        // loadSnapshot.
        new SendScreenshotTask(this, shotBitmap, viewHierarchy).run();
    }

    // Null when nothing changed since the last screenshot; throws while the screen has not been drawn.
    JSONObject buildScreenshotMessage(Bitmap shotBitmap, String namespace, int version, JSONArray viewHierarchy)
            throws ScreenNotDrawnException {
        // A recycled bitmap can no longer be read, so it is treated like a missing one.
        if (shotBitmap == null || shotBitmap.isRecycled()) {
            throw new ScreenNotDrawnException(this);
        }
        Rect dirty = dirtyRegionTracker.computeDirtyRect(shotBitmap);
        if (dirty == null) {
            return null;
        }

        ViewSnapshot snapshot = new ViewSnapshot(this);
        snapshot.bounds = dirty;
        snapshot.buffer = new ByteArrayOutputStream();
        // Copies only the dirty rectangle, for example left 0, top 100, width 1080 and height 200
        // out of a 1080x1920 shot.
        Bitmap region = Bitmap.createBitmap(shotBitmap, dirty.left, dirty.top, dirty.width(), dirty.height());
        try {
            Base64OutputStream out = new Base64OutputStream(snapshot.buffer, 1);
            // PNG is lossless, so quality 100 does not change the output; the bytes pass through
            // Base64 encoding into the buffer.
            region.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Closing the stream flushes the encoder's final bytes before the buffer is read as
            // text.
            out.close();

            JSONObject message = new JSONObject();
            message.put("type", "screenshot");
            message.put("namespace", namespace);
            message.put("version", version);
            message.put("left", snapshot.bounds.left);
            message.put("top", snapshot.bounds.top);
            message.put("right", snapshot.bounds.right);
            message.put("bottom", snapshot.bounds.bottom);
            // left, top, right and bottom place the patch, while width and height give the full
            // shot size it sits within.
            message.put("width", shotBitmap.getWidth());
            message.put("height", shotBitmap.getHeight());
            message.put("scale", snapshot.scale);
            // Base64 output is pure ASCII, so reading the bytes as US-ASCII loses nothing.
            message.put("image", snapshot.buffer.toString("US-ASCII"));
            if (viewHierarchy != null) {
                message.put("hierarchy", viewHierarchy);
            }
            return message;
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, namespace, e);
            // Encoding and JSON failures return null, the same result as when nothing changed.
            return null;
        }
    }
}
