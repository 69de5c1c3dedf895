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
    private Settings config;
    /**
     * Value resolver
     */
    private SyncHub resolver;

    /**
     * The tracker, created when none is given
     */
    private Clock tracker;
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
    // Flag left by the obfuscator; nothing sets it.
    static int controlFlag;

    /**
     * Creates a scoped runner
     *
     * @param dispatcher the dispatcher for scheduling events
     * @param config the configuration for app environment
     * @param resolver the value resolver
     */
    public ScopedTaskRunner(EventRecorder dispatcher, Settings config, SyncHub resolver) {
        this(dispatcher, config, resolver, null);
    }

    /**
     * Creates a scoped runner
     *
     * @param dispatcher the dispatcher for scheduling events
     * @param config the configuration for app environment
     * @param resolver the value resolver
     * @param tracker the precalculated tracker or null
     */
    public ScopedTaskRunner(EventRecorder dispatcher, Settings config, SyncHub resolver, Clock tracker) {
        this.inProgress = new FlagThreadLocal(this);
        this.pendingTasks = new ArrayList<BaseTask>();
        this.dispatcher = dispatcher;
        this.config = config;
        this.resolver = resolver;
        this.tracker = (tracker != null) ? tracker : new Clock();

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
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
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
    public Settings getConfig() {
        return config;
    }

    /**
     * @return Resolver
     */
    public SyncHub getResolver() {
        return resolver;
    }

    /**
     * @return Tracker
     */
    public Clock getTracker() {
        return tracker;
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
