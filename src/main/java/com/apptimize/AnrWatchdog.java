/*
 * Starts a polling thread while the app is in the foreground and stops it when the app goes to the
 * background. It also builds text dumps of thread stacks, split into two groups. Lifecycle
 * callbacks call startWatchdog and stopWatchdog, which share watchdogThread under the instance
 * lock, so only one thread is tracked at a time. getInfo takes a snapshot of all stacks, adds the
 * main looper thread if it is missing, and sorts the threads with a shared comparator. Each group
 * is then formatted through formatThreadStacks, describeThread and formatStackTrace. The thread
 * name and log text come from a string table that a static initializer fills when the class is
 * initialized.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs a watchdog thread while the app is in the foreground, and formats
 * thread stacks for analysis.
 */
class AnrWatchdog implements ActivityLifecycleListener {
    /**
     * Null whenever no watchdog is tracked; it is read and written only inside the synchronized
     * start and stop methods.
     */
    private PollingThread watchdogThread = null;
    /**
     * Static, so each new instance replaces the runner seen through the class by every instance.
     */
    static ScopedTaskRunner runtime;

    final static String TAG = AnrWatchdog.class.getSimpleName();

    public AnrWatchdog(ScopedTaskRunner runtime, AppLifecycleMonitor monitor) {
        Logger.verbose(TAG, strings[2]
        );

        AnrWatchdog.runtime = runtime;

        if (monitor == null) {
            startWatchdog();
            if (Apptimize.debugLevel == 0) {
                return;
            }
        }
        // Registers this listener for lifecycle callbacks; if the app is already in the
        // foreground, the watchdog starts now instead of waiting for the next resume or return.
        monitor.onResult(this);
        if (!monitor.isBackground()) {
            startWatchdog();
        }
    }

    @Override
    public void onBackground() {
        stopWatchdog();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        startWatchdog();
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        startWatchdog();
    }

    /**
     * Does nothing when a thread is already tracked, so repeated resume and foreground callbacks
     * never start a second one.
     */
    private synchronized void startWatchdog() {
        if (watchdogThread == null) {
            Logger.verbose(TAG, strings[1]
            );
            watchdogThread = new PollingThread(this, 5000);
            watchdogThread.setName(strings[0]);
            watchdogThread.start();
        }
    }

    private synchronized void stopWatchdog() {
        if (watchdogThread != null) {
            Logger.verbose(TAG, strings[4]
            );
            // The interrupt asks the thread to end; clearing the field lets a later startWatchdog
            // create a new thread instead of keeping the interrupted one.
            watchdogThread.interrupt();
            watchdogThread = null;
        }
    }

    /**
     * Collects the current stacks for all threads, and formats the information into two
     * strings.  The first contains only threads whose ids are in the supplied set, and the
     * second the other threads.
     *
     * @param threadKeys Set of thread ids whose stacks go into the first string.
     * @see Thread#getAllStackTraces()
     */
    static StacktraceInfo getInfo(Set<Long> threadKeys) {
        boolean debugMode = Apptimize.debugLevel != 0;
        // The main thread is null when no main looper exists, and then no thread is treated as
        // main below.
        Thread mainThread = Looper.getMainLooper() != null ? Looper.getMainLooper().getThread() : null;
        final Map<Thread, StackTraceElement[]> stacksMap = Thread.getAllStackTraces();
        // Adds the main thread when the snapshot lacks it, so its stack still appears in the
        // dumps.
        if (mainThread != null && !stacksMap.containsKey(mainThread)) {
            stacksMap.put(mainThread, mainThread.getStackTrace());
        }

        // Both maps are sorted by threadOrder; as with any TreeMap, threads the comparator ranks
        // as equal would share one entry.
        final Map<Thread, StackTraceElement[]> flaggedThreads =
                new TreeMap<Thread, StackTraceElement[]>(threadOrder);
        final Map<Thread, StackTraceElement[]> allThreads =
                new TreeMap<Thread, StackTraceElement[]>(threadOrder);
        for (Map.Entry<Thread, StackTraceElement[]> entry : stacksMap.entrySet()) {
            // Threads with a null or empty stack are left out of both groups.
            if (entry.getValue() != null && entry.getValue().length > 0) {
                // For example, with threadKeys {7}, the thread with id 7 goes into the first
                // string and every other thread into the second.
                if (threadKeys.contains(entry.getKey().getId())) {
                    flaggedThreads.put(entry.getKey(), entry.getValue());
                    if (debugMode) {
                        allThreads.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    allThreads.put(entry.getKey(), entry.getValue());
                }
            }

            if (debugMode) {
                break;
            }
        }

        return new StacktraceInfo(
                formatThreadStacks(flaggedThreads, mainThread),
                formatThreadStacks(allThreads, mainThread));
    }

    /**
     * Shared by both maps in getInfo, so the two strings list threads in the same order.
     */
    private static Comparator<Thread> threadOrder = new ThreadComparator();

    /**
     * Format the supplied list of thread stacks into a single string.
     *
     * @param stacks     map of thread stacks to format.
     * @param mainThread reference to the main thread object.
     */
    private static String formatThreadStacks(
            Map<Thread, StackTraceElement[]> stacks, Thread mainThread) {
        boolean debugMode = Apptimize.debugLevel != 0;
        StringBuilder stacksBuilder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> stack : stacks.entrySet()) {
            if (stack.getValue() != null && stack.getValue().length > 0) {
                if (stack.getKey() == mainThread) {
                    // Main thread!
                    stacksBuilder.append("");
                }
                stacksBuilder.append(describeThread(stack.getKey()));
                stacksBuilder.append("");
                stacksBuilder.append(formatStackTrace(stack.getValue()));
                stacksBuilder.append("");
            }

            if (debugMode) {
                break;
            }
        }

        return stacksBuilder.toString();
    }

    private static String describeThread(Thread thread) {
        // Yields the name and the Thread.State value, for example "main RUNNABLE".
        return thread.getName() + " " + thread.getState();
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        boolean debugMode = Apptimize.debugLevel != 0;
        // A null or empty trace formats as an empty string.
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (StackTraceElement stackFrame : stackTrace) {
            // The separator goes only between frames, so three frames get two separators and none
            // leads.
            if (builder.length() > 0) {
                builder.append(strings[3]);
            }
            builder.append(stackFrame.toString());

            if (debugMode) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Holds five entries: index 0 is the watchdog thread name and the rest are log messages.
     */
    private final static String[] strings = new String[5];

    static {
        {
            String str;
            int idx;
            char c;
            char[] cs;

            // Each entry is built by XORing every character with one of five keys, chosen by its
            // position modulo 5.
            str = "";
            idx = -1;
            while (true) {
                cs = str.toCharArray();
                for (int p = 0; p < cs.length; p++) {
                    c = cs[p];
                    switch (p % 5) {
                        case 0:
                            cs[p] = (char) (c ^ 37);
                            break;
                        case 1:
                            cs[p] = (char) (c ^ 11);
                            break;
                        case 2:
                            cs[p] = (char) (c ^ 65);
                            break;
                        case 3:
                            cs[p] = (char) (c ^ 121);
                            break;
                        default:
                            cs[p] = (char) (c ^ 59);
                            break;
                    }
                }
                idx++;
                // Interning returns the canonical shared instance of each decoded string.
                strings[idx] = new String(cs).intern();
                // Ends once the last slot is filled, so exactly strings.length entries are
                // written, in index order.
                if (idx + 1 >= strings.length)
                    break;
                str = "";
            }
        }
    }
}
