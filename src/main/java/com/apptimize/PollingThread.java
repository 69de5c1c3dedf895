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
        // Decode the obfuscated string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            for (int i2 = 0; i2 < chars.length; ++i2) {
                int key;
                switch (i2 % 5) {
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
                chars[i2] = (char) (chars[i2] ^ key);
            }
            strings[i] = new String(chars).intern();
        }
    }

    private final Handler mainHandler = (Looper.getMainLooper() == null ? null : new Handler(Looper.getMainLooper()));

    final AnrWatchdog watchdog;
    final private int repeatCount;
    volatile int version = 0;
    volatile int revision = 0;

    PollingThread(AnrWatchdog watchdog, int repeatCount) {
        this.watchdog = watchdog;
        this.repeatCount = repeatCount;
    }

    private final BaseTask mainTick = new MainLooperTick(this);

    private final BaseTask workerTick = new WorkerTick(this);

    @Override
    public void run() {
        if (mainHandler == null) return;
        Logger.verbose(AnrWatchdog.TAG, strings[11]);
        while (!isInterrupted()) {
            int currentVersion = version; // Saved so that later changes can be detected below
            int currentRevision = revision;
            Logger.verbose(AnrWatchdog.TAG, strings[2]);

            // Post mainTick to the main thread
            mainHandler.post(mainTick);

            TaskDispatcher.postToWorker(workerTick);

            // Use the diagnostics poll interval while diagnostics are active, otherwise the repeat count
            int sleepInterval = repeatCount;
            if (Diagnostics.diagnosticsVersion != null && Diagnostics.pollInterval > 0)
                sleepInterval = Diagnostics.pollInterval;
            // Sleep in steps until the repeat interval has elapsed
            for (int sleep = sleepInterval,
                 repeat = repeatCount;
                 !isInterrupted() && (repeat > 0);
                 repeat -= sleep) {
                try {
                    //noinspection BusyWait
                    sleep(sleep);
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

            Logger.verbose(AnrWatchdog.TAG, strings[10] + this.version + strings[8] + currentVersion);
            Logger.verbose(AnrWatchdog.TAG, strings[3] + this.revision + strings[0] + currentRevision);

            // Report if either the version or the revision has not changed while sleeping
            if (this.version == currentVersion || this.revision == currentRevision) {
                // Gather some information to log to reporting tool
                StacktraceInfo fullTrace = AnrWatchdog.getInfo(new AnrTraceRequest());

                String mainThreadBlocked = ((this.revision == currentRevision) ? strings[9] : ((fullTrace.summary.contains(strings[1])) ? strings[5] : strings[7]));

                String uniqueId = fullTrace.summary + "" + fullTrace.details;
                String finalMainThreadBlocked = mainThreadBlocked;
                AnrWatchdog.runtime.getDispatcher().recordEvent(EventType.ANR, new AnrReportEvent(finalMainThreadBlocked, uniqueId));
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
