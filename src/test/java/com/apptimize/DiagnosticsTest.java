/*
 * Tests EventRecorder's diagnostics, the debug trace file, AppEnvironment's launch and version
 * checks, the anonymous user id across restarts, and the native-init and reflective-check tasks.
 * reset runs before and after every test: it runs pending main-looper work, clears the static SDK
 * state and debug logging, and makes AppEnvironment forget its cached launch results, so each test
 * sees a new process. EventUploadTest's helpers build the main-process EventHub and
 * ExperimentManager whose stored records the diagnostics test reads.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// The SDK's own diagnostics and device facts.
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Apptimize.manager = null;
        Apptimize.guard = null;
        DebugSettings.loggingEnabled = false;
        DebugLogger.disable();
        forgetLaunch();
    }

    // A new process: AppEnvironment forgets what it found at its first look.
    private static void forgetLaunch() throws Exception {
        // Both static fields cache a result. Setting them to null makes the next isFirstLaunch or
        // isVersionUpdated call work it out again from the stored preferences, which stay in
        // place.
        for (String name : new String[] {"firstLaunch", "versionUpdated"}) {
            Field field = AppEnvironment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Compares records as JSON text in a set, so order is ignored but duplicates collapse. For
     * that reason the caller also checks the list size.
     */
    private static Set<String> strings(List<JSONObject> records) {
        Set<String> set = new HashSet<>();
        for (JSONObject record : records) {
            set.add(record.toString());
        }
        return set;
    }

    @Test
    public void diagnosticsWaitForTheSinkAndAreSentOncePerType() throws Exception {
        EventHub hub = EventUploadTest.mainProcessHub(app);
        ExperimentManager manager = EventUploadTest.mainProcessManager(app, hub,
                new ResultsUploader(null, hub.runtime, new ResultsStore()));
        EventRecorder recorder = new EventRecorder();
        // With no sink set, the recorder holds these diagnostics, and the hub stays empty. The
        // second mismatch repeats the type of the first.
        recorder.record(EventType.VARIABLE_TYPE_MISMATCH);
        recorder.record(EventType.VARIABLE_TYPE_MISMATCH);
        recorder.recordError(EventType.ERROR, new IllegalStateException("broken"));
        recorder.recordMessage("hello");
        assertEquals(0, EventUploadTest.stored(hub).size());

        // Each type goes out once as a named event; its name (key "") is overwritten by its properties.
        recorder.setSink(manager);
        // After setSink, each type goes out once only. The repeated mismatch, the second message
        // and the second logError add nothing, so there are four records.
        recorder.record(EventType.VARIABLE_TYPE_MISMATCH);
        recorder.recordMessage("again");
        recorder.logError("tag", "failed", "trace");
        recorder.logError("tag", "failed twice", "trace 2");
        Set<String> expected = new HashSet<>();
        expected.add("{\"\":{}}");
        expected.add("{\"\":{\"exception\":\"java.lang.IllegalStateException\",\"message\":\"broken\"}}");
        expected.add("{\"\":{\"message\":\"hello\"}}");
        // ErrorDetailsMap's two keys are blank: the digest of the trace overwrites the message.
        expected.add("{\"\":{\"\":\"" + Digest.ofText("trace") + "\"}}");
        assertEquals(expected, strings(EventUploadTest.stored(hub)));
        assertEquals(4, EventUploadTest.stored(hub).size());
    }

    @Test
    public void debugTraceFileIsNotWrittenUnderItsBlankName() {
        // Counts what is left in the app's files folder after a log call and a trace entry. Zero
        // entries shows that neither wrote a file.
        File files = app.getFilesDir();
        DebugSettings.loggingEnabled = true;
        Apptimize.setup(app, "app-key");
        Logger.info("tag", "a log call");
        DebugLogger.logMessageWithStack("a trace entry");
        // Every log call is filtered out (it "contains" the blank filter strings), and the trace entries find
        // no file: its name is "" (the files folder itself) and its charset is "".
        String[] left = files.list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void deviceFactsAtSetupAndAfterARestart() throws Exception {
        Apptimize.setup(app, "app-key");
        // The anonymous id, the stored app version and the customer id share the preference key "":
        // the customer id read at setup is the new anonymous id, and the version check then overwrites it.
        String firstUser = Apptimize.manager.getExperimentManager().getUserId();
        // UUID.fromString throws if the first user id is not a UUID, which fails the test.
        UUID.fromString(firstUser);
        // Setup has already made AppEnvironment's first look, so these calls return its cached
        // results.
        assertFalse(AppEnvironment.isFirstLaunch(app, null));
        assertTrue(AppEnvironment.isVersionUpdated(app, null));
        assertTrue(UserStateManager.isActive());

        Apptimize.manager = null;
        Apptimize.guard = null;
        // A second setup after forgetLaunch acts as a new process that keeps the stored
        // preferences.
        forgetLaunch();
        Apptimize.setup(app, "app-key");
        String restartedUser = Apptimize.manager.getExperimentManager().getUserId();
        assertNotEquals(firstUser, restartedUser);
        assertEquals(restartedUser, AppEnvironment.getAnonymousId(app, null));
        assertFalse(AppEnvironment.isVersionUpdated(app, null));
        // That id is no UUID, so the rollout state stays INACTIVE.
        assertEquals(0, UserStateManager.getStateValue());
    }

    @Test
    public void installAndUpdateBranches() throws Exception {
        // With empty preferences, the first look finds a first launch, and that also counts as a
        // version update. After forgetting, the stored version matches, so both checks are false.
        // Raising versionCode by one then makes only isVersionUpdated true.
        assertTrue(AppEnvironment.isFirstLaunch(app, null));
        assertTrue(AppEnvironment.isVersionUpdated(app, null));
        forgetLaunch();
        assertFalse(AppEnvironment.isFirstLaunch(app, null));
        assertFalse(AppEnvironment.isVersionUpdated(app, null));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = info.versionCode + 1;
        forgetLaunch();
        assertFalse(AppEnvironment.isFirstLaunch(app, null));
        assertTrue(AppEnvironment.isVersionUpdated(app, null));
    }

    /**
     * Collects one "class.method sdkInt" string per successful initNative call. It is static and
     * never cleared, so the assertion below expects exactly one entry.
     */
    static final List<String> registrations = new ArrayList<>();

    // Stands in for the native hook engine's entry point.
    static boolean initNative(int sdkInt, long artStart, long artEnd, long compilerStart, long compilerEnd,
            long crashStart, long crashEnd, String callbackClass, String callbackMethod, Object logger,
            String loggerClass, String loggerMethod, int targetSdk, int arrayBase, int arrayScale,
            long fieldOffset, long methodOffset, int addressSize, boolean qaLogs) {
        // A null callback class makes this throw, which the second NativeInitTask run uses to take
        // its failure path.
        if (callbackClass == null) {
            throw new IllegalArgumentException("no callback");
        }
        registrations.add(callbackClass + "." + callbackMethod + " " + sdkInt);
        return true;
    }

    @Test
    public void nativeInitAndReflectiveCheck() throws Exception {
        List<EventType> types = new ArrayList<>();
        // This recorder keeps only the types passed to recordEvent, so the final list shows which
        // events were recorded and in what order.
        EventRecorder recorder = new EventRecorder() {
            @Override
            public void recordEvent(EventType type, java.util.Map<String, Object> data) {
                types.add(type);
            }
        };
        ScopedTaskRunner runtime = new ScopedTaskRunner(recorder, new Settings(0L), new SyncHub(app, true));
        java.lang.reflect.Method init = null;
        // initNative is looked up by name because NativeInitTask takes it as a reflective Method.
        for (java.lang.reflect.Method m : DiagnosticsTest.class.getDeclaredMethods()) {
            if (m.getName().equals("initNative")) {
                init = m;
            }
        }
        UnsafeOffsets offsets = new UnsafeOffsets(16, 4, 12L, 24L, 8);
        // ok receives the task's result: true after the first run, false after the failing one.
        AtomicBoolean ok = new AtomicBoolean();
        new NativeInitTask(new ReflectionBridge(runtime), init, 1, 2, 3, 4, 5, 6, "Hooks", "onHook", null, null,
                null, 35, offsets, false, ok).run();
        assertTrue(ok.get());
        assertEquals("[Hooks.onHook 35]", registrations.toString());
        // A failing engine is reported as ERROR_DETAILS.
        new NativeInitTask(new ReflectionBridge(runtime), init, 1, 2, 3, 4, 5, 6, null, null, null, null, null, 35,
                offsets, false, ok).run();
        assertFalse(ok.get());
        // The class that ReflectiveCheck looks for is named "": SDK_DETECTED is never recorded.
        ReflectiveCheck.reportIfAvailable(runtime);
        // The failing init's ERROR_DETAILS is the only event recorded.
        assertEquals("[ERROR_DETAILS]", types.toString());
    }
}
