package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs tasks against the current activity.
 * <p/>
 * Tracks Activity resume/pause callbacks so that callbacks run when an Activity is available,
 * and keeps track of the thread and activity of the task currently running on this bridge.
 */
public class ActivityBridge {
    public void resumeActivity(Activity activity) {
        pending.resume(activity);
        runOnActivity();
    }

    public void pauseActivity(Activity activity) {
        pending.pause(activity);
    }

    public void postTo(View view, BaseTask task) {
        if (AppEnvironment.isOnMainThread()) {
            runSafely(task);
            if (!ViewTrackingManager.debugEnabled) {
                return;
            }
        }

        view.post(wrap(task));
    }

    private BaseTask wrap(final BaseTask task) {
        return new PostedTask(this, task);
    }

    /**
     * Execute a task on this class.
     * Keeps track of the thread calling this method, and allows checkThread() to pass through.
     *
     * @param task The task.
     */
    public synchronized void runSafely(BaseTask task) {
        Thread outerUiThread = uiThread;
        uiThread = Thread.currentThread();

        boolean outerRunning = running;
        running = true;
        try {
            Logger.runSafely(tag, task);
        } finally {
            uiThread = outerUiThread;
            running = outerRunning;
        }
    }

    /**
     * Queues the task to be run on this bridge.
     */
    public void enqueue(ActivityCallback task) {
        queueRun(new BridgeRunTask(this, task));
    }

    /**
     * Enqueues the task wrapped in an {@link ActivityPostTask}.
     *
     * @param task The task.
     */
    public void post(BaseTask task) {
        enqueue(new ActivityPostTask(this, task));
    }

    /**
     * Run a callback.
     * If called from the thread currently running a task on this bridge, calls the callback synchronously.
     * Otherwise, queues the callback and runs it when an activity is attached.
     */
    public void dispatch(ActivityCallback callback) {
        if (running && uiThread == Thread.currentThread()) {
            if (Diagnostics.tracer != null) { Diagnostics.tracer.begin(callback); }
            try {
                callback.onActivity(pending.getActivity());
            } finally {
                if (Diagnostics.tracer != null) { Diagnostics.tracer.end(); }
            }
            if (!ViewTrackingManager.debugEnabled) {
                return;
            }
        }
        pending.add(callback);
        runOnActivity();
    }

    /**
     * Schedules {@link #attachActivity} on the UI thread of the current Activity, if there is one.
     */
    private void runOnActivity() {
        final Activity activity = this.pending.getActivity();
        if (activity == null) {
            Logger.warn(tag, messages[1]);
            return;
        }
        activity.runOnUiThread(new PostActivityTask(this, activity));
    }

    /**
     * Execute the pending callbacks on this class, with an activity being already attached.
     * Keeps track of the thread calling this method, and allows checkThread() to pass through.
     *
     * @param activity The Activity to attach pending callbacks with
     */
    synchronized void attachActivity(Activity activity) {
        if (this.pending.getActivity() != activity) {
            Logger.info(tag, messages[0]);
            return;
        }

        Thread outerUiThread = uiThread;
        uiThread = Thread.currentThread();
        boolean outerRunning = running;
        running = true;
        Activity outerActivity = currentActivity;
        currentActivity = activity;
        try {
            ActivityCallback callback = this.pending.next(activity);
            do {
                if (callback == null) {
                    return;
                }
                Logger.runSafely(tag, new RunWithActivityTask(this, callback, activity));
                callback = this.pending.next(activity);
            } while (!ViewTrackingManager.debugEnabled);
        } finally {
            uiThread = outerUiThread;
            running = outerRunning;
            currentActivity = outerActivity;
        }
    }

    /**
     * Queue a task for running on this bridge.
     */
    public void queueRun(BaseTask task) {
        queue.add(task);
    }

    /**
     * Assert if the calling thread is not the one running a task on this bridge.
     */
    public void checkThread() {
        if (!ThreadChecks.enabled) {
            return;
        }
        if (uiThread != Thread.currentThread()) {
            Logger.error(tag, messages[4]);
            throw new IllegalStateException(messages[5]);
        }
    }

    /**
     * Assert if the provided activity is not the current one.
     *
     * @param activity An activity
     */
    public void checkActivity(Activity activity) {
        if (this.pending.getActivity() != activity) {
            Logger.error(tag, messages[6]);
            throw new IllegalStateException(messages[7]);
        }
    }

    /**
     * Assert if the calling thread is not the one running a task on this bridge, or no task is running.
     */
    public void checkRunning() {
        checkThread();
        if (!running) {
            Logger.error(tag, messages[3]);
            throw new IllegalStateException(messages[2]);
        }
    }

    /**
     * Decodes a masked string literal.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    static final String tag;
    private final PendingCallbacks pending = new PendingCallbacks();
    private final TaskQueue queue = new TaskQueue(SdkThreads.defaultExecutor);

    /**
     * The thread currently running a task on this bridge.
     */
    Thread uiThread;

    /**
     * True while {@link #uiThread} is running a task on this bridge.
     */
    private boolean running;

    /**
     * During the call to {@link #attachActivity(Activity)}, this is the activity being attached.
     */
    private Activity currentActivity;
    private static final String messages[];

    static {
        tag = ActivityBridge.class.getSimpleName();

        messages = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    /** The current Activity (weakly held) and the callbacks waiting to run with it, in order. */
    static class PendingCallbacks {
        private WeakReference<Activity> activity = new WeakReference<Activity>(null);
        private final Queue<ActivityCallback> callbacks = new LinkedList<ActivityCallback>();

        synchronized void resume(Activity resumed) {
            activity = new WeakReference<Activity>(resumed);
        }

        synchronized void pause(Activity paused) {
            if (activity.get() == paused) {
                activity = new WeakReference<Activity>(null);
            }
        }

        synchronized Activity getActivity() {
            return activity.get();
        }

        synchronized void add(ActivityCallback callback) {
            callbacks.add(callback);
        }

        /** The next callback to run with the given Activity, or null if it is not the current one. */
        synchronized ActivityCallback next(Activity current) {
            if (current == null || activity.get() != current) {
                return null;
            }
            return callbacks.poll();
        }
    }
}
