package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Processes tasks to ensure that they are run against the configured thread, in the correct order.
 * It also provides a mechanism to allow the UI thread to be blocked until certain tasks complete
 * on another thread.
 */
public class TaskDispatcher {
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = TaskDispatcher.class.getSimpleName();

    private static final Object lock = new Object();
    private Long ownerThreadId = null;
    private int nestingCount = 0;

    // Looper that handler tasks are posted to, and the thread it runs on.
    private Looper looper;
    private HandlerThread handlerThread;
    private long looperThreadId;

    // Worker thread state.
    Long workerThreadId = null;
    boolean running = false;
    private final Queue<SyncTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Queue<BaseTask> deferredTasks = new ConcurrentLinkedQueue<>();
    private final Queue<QueuedTask> queuedItems = new ConcurrentLinkedQueue<>();
    private BaseTask drainTask = new SyncTaskDrainTask(this);

    public static DispatchMode mode = DispatchMode.ASYNC;

    public static void setMode(boolean async) {
        mode = async ? DispatchMode.ASYNC : DispatchMode.SYNC;
    }

    /**
     * Run a task on the calling thread, or through the looper when the mode is
     * {@link DispatchMode#MAIN_THREAD}.
     */
    public static void post(BaseTask task) {
        if (mode != DispatchMode.MAIN_THREAD) {
            runOnCallingThread(task);
            if (Apptimize.controlFlag == 0) {
                return;
            }
        }
        runOnLooper(task);
    }

    /**
     * Return the ID of the worker thread on which queued tasks are run.
     */
    public static long getWorkerThreadId() {
        return getInstance().getWorkerId();
    }

    /**
     * Enqueue a task for the worker thread without waiting for it to run.
     */
    public static void postToWorker(BaseTask task) {
        getInstance().enqueueAndWait(task, 0);
    }

    /**
     * Enqueue a task for the worker thread. When called on the looper thread with a positive
     * timeout, wait until the task has run or the timeout runs out.
     */
    public static void enqueue(BaseTask task, int timeout) {
        getInstance().enqueueAndWait(task, timeout);
    }

    /**
     * Run a task immediately on the calling thread once no other thread owns the queue.
     */
    public static void runOnCallingThread(BaseTask task) {
        getInstance().runOnCurrentThread(task);
    }

    /**
     * Run a task through the looper's handler, or directly, and block until it has run.
     */
    public static void runOnLooper(BaseTask task) {
        getInstance().runOnHandler(task);
    }

    /**
     * Enqueue a task to run after all currently dispatching tasks have completed.
     */
    public static void defer(BaseTask task) {
        getInstance().addDeferred(task);
    }

    private static TaskDispatcher instance = null;
    private static TaskDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskDispatcher();
                instance.startWorker();
            }
        }
        return instance;
    }

    private TaskDispatcher() {
        looper = Looper.getMainLooper();
        if (looper == null) {
            handlerThread = new HandlerThread(strings[1]);
            handlerThread.start();
            looper = handlerThread.getLooper();
        }

        looperThreadId = looper.getThread().getId();
    }

    private long getWorkerId() {
        return workerThreadId;
    }

    private void startWorker() {
        final CountDownLatch started = new CountDownLatch(1);
        final Thread worker = new Thread(new LatchRunnable(this, started));
        worker.setName(TAG);
        worker.setPriority(9);
        worker.start();

        try {
            started.await();
        } catch (InterruptedException e) {
            Logger.error(TAG, strings[3] + e);
        }
    }

    final void workerLoop() {
        final int controlFlag = Apptimize.controlFlag;
        while (running) {

            try {
                QueuedTask queuedTask = null;
                synchronized (lock) {
                    // If we have a request to queue and the queue is either not busy or we are
                    // the owning thread, execute the task.
                    if (!queuedItems.isEmpty()
                            && (ownerThreadId == null || ownerThreadId.longValue() == workerThreadId.longValue())) {
                        ownerThreadId = workerThreadId;
                        nestingCount = 1;

                        queuedTask = queuedItems.poll();
                    }
                    // The queue is empty and still owned by this thread: release ownership.
                    else if (queuedItems.isEmpty() && ownerThreadId != null
                            && ownerThreadId.longValue() == workerThreadId.longValue()) {
                        ownerThreadId = null;
                        nestingCount = 0;

                        lock.notifyAll();

                        if (controlFlag != 0) lock.wait();
                    }
                    else {
                        // The queue is empty or busy - wait for a task to be available.
                        lock.wait();
                    }
                }

                // Run the queued task.
                if (queuedTask != null) {
                    Logger.runSafely(TAG, queuedTask.task);
                    queuedTask.done = true;

                    drainDeferred();
                }
            } catch (Exception e) {
                Logger.error(TAG, strings[2], e);
                if (controlFlag != 0) break;
            }
        }
    }

    private void enqueueAndWait(BaseTask task, int timeout) {
        final int controlFlag = Apptimize.controlFlag;
        QueuedTask queuedTask = new QueuedTask(this, task);
        synchronized (lock) {
            // Enqueue and notify the consumer to start.
            queuedItems.add(queuedTask);
            lock.notifyAll();
        }

        // If the timeout is not positive, we are to run without blocking.
        if (timeout > 0) {
            // Only the looper thread waits here; it runs posted handler tasks while waiting.
            long currentId = Thread.currentThread().getId();
            if (looperThreadId != currentId) {
                return;
            }

            // Otherwise wait for the task to be run on its thread.
            while (timeout > 0
                    && !queuedTask.done) {
                synchronized (lock) {
                    if (!queuedTask.done && pendingTasks.isEmpty()) {
                        try {
                            lock.wait();
                        }
                        catch(InterruptedException e) {
                        }
                    }
                }

                timeout = timeout - drainSyncTasks();
                if (controlFlag != 0) break;
            }
        }
    }

    private void runOnCurrentThread(BaseTask task) {
        final int controlFlag = Apptimize.controlFlag;
        long currentId = Thread.currentThread().getId();
        while (task != null) {

            boolean entered = false;
            try {
                synchronized (lock) {
                    // If we are running the currently executed item or are the next in the
                    // pipeline then proceed
                    if (currentId == workerThreadId
                            || (ownerThreadId == null && queuedItems.isEmpty())
                            || (ownerThreadId != null && ownerThreadId == currentId)) {
                        ownerThreadId = currentId;
                        nestingCount++;

                        entered = true;
                    }
                }

                if (looperThreadId == currentId) {
                    drainSyncTasks();
                }

                if (entered) {
                    try {
                        if (Diagnostics.tracer != null) {
                            Diagnostics.tracer.beforeRun(task);
                        }

                        task.run();
                        task = null;
                    } finally {
                        if (Diagnostics.tracer != null) {
                            Diagnostics.tracer.afterRun();
                        }
                    }
                }
                else {
                    // Our task cannot be run at this moment as there is a primary task
                    // that is currently running on another thread. Wait for the primary
                    // task to complete before acquiring the lock and resuming.
                    synchronized (lock) {
                        // Ensure that we can't enter any new tasks before our current task
                        // is handled.
                        if (ownerThreadId != null && ownerThreadId != currentId
                                && !(looperThreadId == currentId && !pendingTasks.isEmpty())) {
                            try {
                                lock.wait();
                            }
                            catch (InterruptedException e) {}
                        }
                    }
                }
            } finally {
                if (entered) {
                    boolean drained = false;
                    try {
                        synchronized (lock) {
                            // If our nesting count is 0 we need to drain the deferred queue on our
                            // thread.
                            nestingCount--;
                            if (nestingCount == 0) {
                                drained = true;
                            }
                        }

                        if (drained) {
                            drainDeferred();
                        }
                    } finally {
                        if (drained) {
                            synchronized (lock) {
                                ownerThreadId = null;

                                // Notify that we have left execution in order to allow the next in
                                // the queue to begin.
                                lock.notifyAll();
                            }
                        }
                    }
                }

            }

            if (controlFlag != 0) return;
        }
    }

    final int drainSyncTasks() {
        int count = 0;
        SyncTask syncTask;
        do {
            syncTask = null;
            synchronized (lock) {
                if (!pendingTasks.isEmpty()) {
                    syncTask = pendingTasks.poll();
                }
            }

            if (syncTask != null) {
                ++count;

                try {
                    Logger.runSafely(TAG, syncTask.task);
                } finally {
                    synchronized (syncTask) {
                        syncTask.done = true;
                        syncTask.notify();
                    }
                }
            }
        } while (syncTask != null);

        return count;
    }

    private void drainDeferred() {
        BaseTask deferred;
        do {
            synchronized (lock) {
                deferred = deferredTasks.poll();
            }

            if (deferred != null) {
                runOnHandler(deferred);
            }
        } while (deferred != null);
    }

    private void runOnHandler(BaseTask task) {
        if (AppEnvironment.isOnMainThread()) {
            // Run the task directly instead of posting it to the looper.
            try {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.beforeHandlerRun(task);
                }

                task.run();
            } finally {
                if (Diagnostics.tracer != null) {
                    Diagnostics.tracer.afterRun();
                }
            }

            return;
        }

        SyncTask syncTask = new SyncTask(task);
        synchronized (lock) {
            pendingTasks.add(syncTask);
            lock.notifyAll();
        }

        new Handler(looper).post(drainTask);

        synchronized (syncTask) {
            try {
                if (!syncTask.done) {
                    syncTask.wait();
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG, strings[0], e);
            }
        }
    }

    private void addDeferred(BaseTask task) {
        synchronized (lock) {
            deferredTasks.add(task);
            lock.notifyAll();
        }
    }

    // Reverses the XOR applied to the string literals of this class.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
