package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * If a main thread is not responding to events for a long time an error report will be posted.
 */
class PollingThread extends Thread {
    private final static String[] strings;

    static {
        // Decode the masked string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 100;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 11;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            strings[i] = new String(chars).intern();
        }
    }

    private final Handler mainHandler = (Looper.getMainLooper() == null ? null : new Handler(Looper.getMainLooper()));

    final AnrWatchdog watchdog;
    final private int intervalMs;
    volatile int mainTicks = 0;
    volatile int workerTicks = 0;

    PollingThread(AnrWatchdog watchdog, int intervalMs) {
        this.watchdog = watchdog;
        this.intervalMs = intervalMs;
    }

    private final BaseTask mainTick = new MainLooperTick(this);

    private final BaseTask workerTick = new WorkerTick(this);

    @Override
    public void run() {
        if (mainHandler == null) return;
        Logger.verbose(AnrWatchdog.TAG, strings[11]);
        while (!isInterrupted()) {
            int lastMainTicks = mainTicks; // Saved so that later changes can be detected below
            int lastWorkerTicks = workerTicks;
            Logger.verbose(AnrWatchdog.TAG, strings[2]);

            // Post mainTick to the main thread
            mainHandler.post(mainTick);

            TaskDispatcher.postToWorker(workerTick);

            // Use the diagnostics poll interval while diagnostics are active, otherwise the whole interval
            int sleepInterval = intervalMs;
            if (Diagnostics.diagnosticsVersion != null && Diagnostics.pollInterval > 0)
                sleepInterval = Diagnostics.pollInterval;
            // Sleep in steps until the interval has elapsed
            for (int step = sleepInterval,
                 remaining = intervalMs;
                 !isInterrupted() && (remaining > 0);
                 remaining -= step) {
                try {
                    //noinspection BusyWait
                    sleep(step);
                } catch (InterruptedException interrupt) {
                    // Keep the interrupt visible to the checks below
                    interrupt();
                    break;
                }
                if (Diagnostics.diagnosticsVersion != null && Diagnostics.pollInterval > 0) {
                    StacktraceInfo fullTrace = AnrWatchdog.getInfo(new AnrTraceRequest());
                    Diagnostics.record(fullTrace.summary + "" + fullTrace.details);
                }
            }

            // If no report should be posted, stop the watchdog
            if (isInterrupted() || Debug.isDebuggerConnected()) {
                break;
            }

            Logger.verbose(AnrWatchdog.TAG, strings[10] + this.mainTicks + strings[8] + lastMainTicks);
            Logger.verbose(AnrWatchdog.TAG, strings[3] + this.workerTicks + strings[0] + lastWorkerTicks);

            // Report if either the main thread or the worker has not ticked while sleeping
            if (this.mainTicks == lastMainTicks || this.workerTicks == lastWorkerTicks) {
                // Gather some information to log to reporting tool
                StacktraceInfo fullTrace = AnrWatchdog.getInfo(new AnrTraceRequest());

                String mainThreadBlocked = ((this.workerTicks == lastWorkerTicks) ? strings[9] : ((fullTrace.summary.contains(strings[1])) ? strings[5] : strings[7]));

                String uniqueId = fullTrace.summary + "" + fullTrace.details;
                AnrWatchdog.runtime.getDispatcher().recordEvent(EventType.ANR, new AnrReportEvent(mainThreadBlocked, uniqueId));
                Logger.verbose(AnrWatchdog.TAG, strings[6] + mainThreadBlocked);
                Logger.verbose(AnrWatchdog.TAG, strings[14] + uniqueId);
                Logger.verbose(AnrWatchdog.TAG, strings[12] + fullTrace.summary);
                Logger.verbose(AnrWatchdog.TAG, strings[13] + fullTrace.details);
                // The watchdog stops after one report
                break;
            }

        }
        Logger.verbose(AnrWatchdog.TAG, strings[4]);
    }
}
