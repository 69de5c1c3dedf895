package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Guards against re-entry per thread and runs queued tasks on exit
 *
 */
public class ScopedTaskRunner {
    /**
     * The event dispatcher
     */
    private EventRecorder dispatcher;
    /**
     * Config
     */
    private Settings settings;
    /**
     * The sync hub
     */
    private SyncHub syncHub;

    /**
     * The clock, created when none is given
     */
    private Clock clock;
    /**
     * Keep track of enter/exit nesting
     */
    private ThreadLocal<Boolean> inProgress;
    /**
     * A list of tasks to run after the closure
     */
    private List<BaseTask> pendingTasks;
    /**
     * Counts runners created while BaseTask.trackDepth is set
     */
    public static int nestingDepth = 0;
    // A flag that nothing sets.
    static int controlFlag;

    /**
     * Creates a scoped runner
     *
     * @param dispatcher the dispatcher for scheduling events
     * @param settings the configuration for app environment
     * @param syncHub the sync hub
     */
    public ScopedTaskRunner(EventRecorder dispatcher, Settings settings, SyncHub syncHub) {
        this(dispatcher, settings, syncHub, null);
    }

    /**
     * Creates a scoped runner
     *
     * @param dispatcher the dispatcher for scheduling events
     * @param settings the configuration for app environment
     * @param syncHub the sync hub
     * @param clock the clock to use or null
     */
    public ScopedTaskRunner(EventRecorder dispatcher, Settings settings, SyncHub syncHub, Clock clock) {
        this.inProgress = new FlagThreadLocal(this);
        this.pendingTasks = new ArrayList<BaseTask>();
        this.dispatcher = dispatcher;
        this.settings = settings;
        this.syncHub = syncHub;
        this.clock = (clock != null) ? clock : new Clock();

        if (BaseTask.trackDepth == true) {
            nestingDepth++;
        }
    }

    /**
     * Reentry error text
     */
    private static final String reentryMessage;

    static {
        reentryMessage = decrypt("");
    }

    // XOR-decodes a string constant with a five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * @return Dispatcher
     */
    public EventRecorder getDispatcher() {
        return dispatcher;
    }

    /**
     * @return Config
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * @return The sync hub
     */
    public SyncHub getSyncHub() {
        return syncHub;
    }

    /**
     * @return Clock
     */
    public Clock getClock() {
        return clock;
    }

    /**
     * Enters
     * @throws IllegalStateException if a subsequent enter before returning to exit occurs
     */
    public void enter() throws IllegalStateException{
        if (inProgress.get() == true) {
            throw new IllegalStateException(reentryMessage);
        }

        inProgress.set(true);
    }

    /**
     * Exits, and runs all subsequently queued tasks
     */
    public void exit() {
        int depth = ScopedTaskRunner.nestingDepth;

        //on exit, run all of the pending tasks
        inProgress.set(false);

        List<BaseTask> tasks = new ArrayList<BaseTask>(pendingTasks);
        pendingTasks.clear();
        for (BaseTask task : tasks) {
            task.run();

            if (depth != 0) break;
        }
    }

    /**
     * @return Is this runner currently active
     */
    public boolean isActive() {
        return inProgress.get().booleanValue();
    }

    /**
     * Add another task to be run after exit
     * @param task The task to run after exit
     */
    public void addTask(final BaseTask task) {
        pendingTasks.add(task);
    }

}
