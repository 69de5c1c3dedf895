/*
 * Tests how setup ties the activity lifecycle to the sync link and to the ANR watchdog, and how
 * ActivityBridge hands work to the resumed activity. Watchdog threads are found by scanning all
 * live threads for PollingThread instances. They are interrupted and joined before and after each
 * test, so every test sees only the one its own setup started. Private state (SyncManager.offline,
 * EventRecorder.pendingEvents) is read through reflection. The timing tests take the clock just
 * before a pause and sleep to fixed offsets on either side of the 600 ms timer.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Debug;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Foreground/background tracking (ActivityTracker's 600 ms timer, its listeners) and the ANR watchdog,
// as setup joins them. The timer runs on the SDK's scheduler thread, so the tests wait for it in real time.
@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackingTest {
    @Before
    public void setUp() throws Exception {
        // A watchdog left over from an earlier test would make the count in onlyWatchdog fail.
        stopWatchdogs();
        // The first Activity of a JVM is slow to build: build it before the watchdog's 5 s round starts.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
    }

    @After
    public void tearDown() throws Exception {
        // Static SDK state and the diagnostics settings of the sampling test are cleared, so later
        // tests run without sampling.
        stopWatchdogs();
        Apptimize.manager = null;
        Apptimize.guard = null;
        Diagnostics.diagnosticsVersion = null;
        Diagnostics.pollInterval = 0;
        Diagnostics.current = null;
    }

    @Test
    public void backgroundTakesTheLinkOfflineAndStopsTheWatchdogAndForegroundRestartsBoth() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        // setup() runs create, start and resume, so the app is in the foreground and the watchdog
        // is running.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SyncManager sync = Apptimize.manager.getCore().getSyncManager();
        Thread watchdog = onlyWatchdog();
        assertFalse(offline(sync));

        // The clock is read before pausing, so the offsets below are measured from the pause.
        long paused = System.currentTimeMillis();
        activity.pause().stop();
        // 300 ms is still inside the timer's window, so nothing has changed yet.
        sleepUntil(paused + 300);
        assertFalse(offline(sync));
        // 900 ms is 300 ms past the timer, so the link has gone offline.
        sleepUntil(paused + 900);
        assertTrue(offline(sync));
        watchdog.join(2000);
        assertFalse(watchdog.isAlive());

        // The return to the foreground is checked at once, with no wait, so it switches the link
        // back on synchronously.
        activity.start().resume();
        assertFalse(offline(sync));
        // A new watchdog thread is started; the stopped one is not revived.
        assertNotEquals(watchdog, onlyWatchdog());
    }

    @Test
    public void aResumeWithin600msChangesNothingAndAnotherPauseReArmsTheTimer() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SyncManager sync = Apptimize.manager.getCore().getSyncManager();
        Thread watchdog = onlyWatchdog();

        long paused = System.currentTimeMillis();
        activity.pause();
        sleepUntil(paused + 300);
        // A resume at 300 ms cancels the pending timer, so at 900 ms nothing has changed.
        activity.resume();
        sleepUntil(paused + 900);
        assertFalse(offline(sync));
        assertTrue(watchdog.isAlive());

        paused = System.currentTimeMillis();
        activity.pause();
        sleepUntil(paused + 300);
        activity.resume();
        // The second pause comes about 300 ms after the start, so the timer now ends near 900 ms.
        // At 700 ms it is still online, and at 1200 ms it has gone offline.
        activity.pause();
        sleepUntil(paused + 700);
        assertFalse(offline(sync));
        sleepUntil(paused + 1200);
        assertTrue(offline(sync));
    }

    @Test
    public void activityBridgeRunsQueuedWorkOnTheUiThreadOfTheCurrentActivity() {
        ActivityBridge bridge = new ActivityBridge();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        final List<Activity> seen = new ArrayList<>();
        bridge.dispatch(new ActivityCallback() {
            @Override
            public void onActivity(Activity current) {
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                seen.add(current);
            }
        });
        // With no resumed activity yet, idling the looper runs nothing; the callback is held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());

        // Handing over the resumed activity releases the held callback onto the main looper, with
        // that activity.
        bridge.resumeActivity(activity.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertSame(activity.get(), seen.get(0));
    }

    @Test
    public void aBlockedMainThreadGivesOneAnrWithTheMainAndWorkerStacksFirstThenTheWatchdogStops() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        Robolectric.buildActivity(Activity.class).setup();
        Thread watchdog = onlyWatchdog();
        // The recorder that the watchdog reports its events to.
        EventRecorder recorder = AnrWatchdog.runtime.getDispatcher();

        // This test thread is the main looper's thread: from here on it runs no posted work.
        for (int i = 0; i < 120 && !recorded(recorder).containsKey(EventType.ANR); i++) {
            Thread.sleep(100);
        }
        Map<String, Object> anr = recorded(recorder).get(EventType.ANR);
        assertNotNull(anr);
        String stacks = (String) anr.get("stacks");
        // The watchdog's own frames mark a boundary: the main-thread and worker stacks must appear
        // before it.
        int own = stacks.indexOf("AnrWatchdog.getInfo");
        assertTrue(stacks, stacks.indexOf("aBlockedMainThreadGivesOneAnr") >= 0);
        assertTrue(stacks.indexOf("aBlockedMainThreadGivesOneAnr") < own);
        assertTrue(stacks.indexOf("TaskDispatcher.workerLoop") < own);
        // After its one report the watchdog ends by itself.
        watchdog.join(2000);
        assertFalse(watchdog.isAlive());
    }

    @Test
    @Config(shadows = AttachedDebugger.class)
    public void inDiagnosticsModeItSamplesStacksAndAnAttachedDebuggerStopsItWithoutAReport() throws Exception {
        StringWriter trace = new StringWriter();
        // The trace writer receives the stack samples taken every 500 ms.
        Diagnostics.current = new Diagnostics(trace);
        Diagnostics.pollInterval = 500;
        Diagnostics.diagnosticsVersion = "test";
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        Thread watchdog = onlyWatchdog();

        watchdog.join(8000);
        assertFalse(watchdog.isAlive());
        // The shadowed debugger check stops the watchdog, so no ANR is recorded.
        assertFalse(recorded(AnrWatchdog.runtime.getDispatcher()).containsKey(EventType.ANR));
        // More than five split parts means the watchdog frame occurs at least five times, that is,
        // several samples were written.
        assertTrue(trace.toString().split("AnrWatchdog.getInfo").length > 5);
    }

    @Implements(Debug.class)
    public static class AttachedDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }

    private static void sleepUntil(long time) throws InterruptedException {
        // The target may already have passed, and Thread.sleep rejects a negative time, so the
        // wait is clamped at 0.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    static Set<Thread> watchdogs() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PollingThread && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    static void stopWatchdogs() throws InterruptedException {
        for (Thread thread : watchdogs()) {
            // The interrupt ends the thread's loop; the join is bounded so a stuck thread cannot
            // hang the suite.
            thread.interrupt();
            thread.join(2000);
        }
    }

    private static Thread onlyWatchdog() {
        Set<Thread> threads = watchdogs();
        assertEquals(1, threads.size());
        return threads.iterator().next();
    }

    private static boolean offline(SyncManager sync) throws Exception {
        Field field = SyncManager.class.getDeclaredField("offline");
        field.setAccessible(true);
        return field.getBoolean(sync);
    }

    // The events that the recorder took (each type once).
    @SuppressWarnings("unchecked")
    static Map<EventType, Map<String, Object>> recorded(EventRecorder recorder) throws Exception {
        Field field = EventRecorder.class.getDeclaredField("pendingEvents");
        field.setAccessible(true);
        synchronized (recorder) {
            // The copy is made while the recorder's monitor is held, so the caller's map does not
            // change under later recording.
            return new HashMap<>((Map<EventType, Map<String, Object>>) field.get(recorder));
        }
    }
}
