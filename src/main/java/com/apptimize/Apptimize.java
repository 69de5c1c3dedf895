/*
 * Exposes the SDK to the app through static calls: setup builds and wires every runtime part once,
 * and the other calls forward to the running core. setup checks the properties first, then creates
 * the shared task runner, a crash guard and the experiment, sync and tracking parts in the order
 * their constructors need, and publishes the manager last. Every other call goes through core(),
 * which returns null before the manager exists or while the guard reports the SDK disabled, so the
 * call returns its default instead. disable clears the manager, so later calls behave as they did
 * before setup.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The facade that an app calls: setup, and one call for each job of the SDK.
 */
public class Apptimize {
    // Flags that nothing sets; they stay 0.
    static int controlFlag;
    static int debugLevel;
    static int flowFlag;
    static int counter;

    static String logTag = Apptimize.class.getSimpleName();
    /**
     * Set by setup only after the device passes the guard's enabled check. While it is null,
     * core() skips the disabled check and reports the call as made before setup.
     */
    static volatile CrashGuard guard;
    /**
     * Non-null only once setup has finished wiring everything. setup checks it to refuse a second
     * run, core() reads it on every call, and disable sets it back to null.
     */
    static volatile ApptimizeManager manager;

    /**
     * Tells an OnTestRunListener whether this run of the test is its first.
     */
    public enum IsFirstTestRun {
        YES, NO
    }

    /**
     * Passed to onUnenrolledInTest as the cause of leaving a test.
     */
    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        VARIANT_CHANGED,
        NOT_TARGETED,
        EXPERIMENT_STOPPED
    }

    /**
     * The listener interfaces are registered through the set and add calls below, which reach the
     * core only after setup; a listener handed in earlier is logged and dropped.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** The Java system property that gives the server's base URL when the Properties give none. */
    public static final String SERVER_URL_PROPERTY = "sdk.server.url";

    /**
     * Runs with default options and empty properties.
     */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    /**
     * Starts the SDK: checks the properties, creates its parts in the order that their constructors need,
     * connects and starts them. A property error is reported, and then nothing starts.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options,
            Properties properties) {
        // Because setup is synchronized, a concurrent second call waits and then ends here. A run
        // that failed on its properties or found the SDK disabled left manager null, so it does
        // not block a later try.
        if (manager != null) {
            Logger.warn(logTag, "setup was already called");
            return;
        }
        // Null arguments become an empty Properties and default options, so nothing after this
        // point checks them for null.
        Properties props = properties != null ? properties : new Properties();
        ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        String server;
        long pollMs;
        try {
            // All property reads share one catch: an unknown or malformed value raises
            // ApptimizeException before any part is built.
            ApptimizeCore.validateProperties(props);
            server = ApptimizeCore.getServerName(props);
            if (server == null) {
                // The Properties take precedence and the system property is only a fallback; both
                // may be absent, which leaves server null.
                server = System.getProperty(SERVER_URL_PROPERTY);
            }
            Long poll = ApptimizeCore.getPollIntervalMs(props);
            // The upload interval is read only so that a bad value fails here; its result is not
            // kept.
            ApptimizeCore.getUploadIntervalMs(props);
            // When the properties give no poll interval, DEFAULT_POLL_MS is used.
            pollMs = poll != null ? poll : DEFAULT_POLL_MS;
        } catch (ApptimizeException e) {
            Logger.error(logTag, "setup failed: " + e.getMessage(), e);
            // Kept for later inspection; nothing in this class clears it after a later successful
            // setup.
            lastSetupError = e;
            return;
        }
        // The application context must be an Application, or the cast throws ClassCastException.
        Application app = (Application) context.getApplicationContext();

        EventRecorder recorder = new EventRecorder();
        // The process that the app's own name runs in hosts the sync router.
        boolean mainProcess = app.getApplicationInfo().processName.equals(Application.getProcessName());
        // Only the main process builds the router and publishes its Messenger, so
        // ApptimizeService.onBind returns a binder only there.
        SyncHub hub = new SyncHub(app, mainProcess);
        if (mainProcess) {
            ApptimizeService.messenger = new ProcessSyncRouter(hub, app, recorder).getMessenger();
        }
        // The runner built here is passed to nearly every part below, so it must exist before
        // them. The recorder is handed in now and gets its sink only once ExperimentManager
        // exists.
        ScopedTaskRunner runtime = new ScopedTaskRunner(recorder, new Settings(0L), hub);

        DebugLogger.initialize(runtime, app);
        ReflectiveCheck.reportIfAvailable(runtime);
        CrashGuard guard = new CrashGuard(app, runtime, true, mainProcess);
        // A disabled device returns before the guard is stored, so guard and manager both stay
        // null and every later call logs that it came before setup.
        if (!guard.isEnabled()) {
            Logger.warn(logTag, "the SDK is disabled on this device");
            return;
        }
        Apptimize.guard = guard;

        // The anonymous and customer ids are read once here and passed as they are to
        // ExperimentManager and SyncManager.
        String anonId = AppEnvironment.getAnonymousId(app, runtime);
        String userId = AppEnvironment.getCustomerUserId(app);
        UserStateManager.initialize(app, anonId, new RolloutConfig(true, true));
        AppEnvironment.isFirstLaunch(app, runtime);
        AppEnvironment.isVersionUpdated(app, runtime);

        // Two databases are used. state backs the configuration, the attributes, the event log and
        // the core, while events backs the event hub.
        DataSource state = new DataSource(app, "sdk_state.db");
        DataSource events = new DataSource(app, "sdk_events.db");
        ActivityBridge bridge = new ActivityBridge();
        ConfigManager configManager = new ConfigManager(state, runtime, new IdListDownloader(), bridge,
                ThreadPools.executor);
        SyncedAttributes attributes = new SyncedAttributes(state, runtime);
        SyncedEventLog eventLog = new SyncedEventLog(state, runtime);
        ResultsStore results = new ResultsStore();
        // Every endpoint derives from one base: server S and key K give S/K, then S/K/upload,
        // S/K/metadata and S/K/dashboard. With no server all of them are null, and the trailing
        // base == null arguments tell ExperimentManager and SyncManager that there is none.
        String base = server == null ? null : server + "/" + appKey;
        ResultsUploader uploader = new ResultsUploader(base == null ? null : base + "/upload", runtime, results);

        ExperimentManager experiments = new ExperimentManager(new StateHolder(state, runtime, false),
                new EventHub(runtime, events, eventLog), eventLog, results, attributes, new SessionTracker(),
                configManager, new ExposureStore(), null, null, null, new ArrayList<OnExperimentsProcessedListener>(),
                hub, appKey, anonId, userId, new HashMap<String, Object>(), new HashMap<String, Object>(), state,
                events, configManager.getState(), uploader, app, runtime, new StatsRecorder(), false, base == null);
        // Events recorded from here on reach the experiment manager.
        recorder.setSink(experiments);

        ExperimentLoader loader = new ExperimentLoader(experiments, runtime, base == null ? null : base + "/metadata",
                pollMs, Executors.newSingleThreadScheduledExecutor());
        SyncManager sync = new SyncManager(appKey, userId, anonId, base == null ? null : base + "/dashboard",
                new SocketRequestFactory(new ConnectionManager()), experiments, loader, runtime, base == null);
        ApptimizeCore core = new ApptimizeCore(experiments, sync, runtime, app, appKey, state, events, opts, props,
                true);
        // The core starts before the manager exists, so public calls still get null from core()
        // while it starts.
        core.start();

        AtomicReference<ApptimizeManager> ref = new AtomicReference<>();
        // ref.get() is read as soon as runOnLooper returns, so ManagerInitTask must have set it by
        // then; otherwise created is null and the next statement throws.
        TaskDispatcher.runOnLooper(new ManagerInitTask(app, context, ref));
        ApptimizeManager created = ref.get();
        created.core = core;

        // Tracking is wired after the core is running. The tracker registers with sync, and the
        // view manager gets the same bridge that ConfigManager holds.
        ActivityLifecycle lifecycle = new ActivityLifecycle(app);
        ActivityTracker tracker = new ActivityTracker(lifecycle, runtime, guard);
        sync.register(tracker);
        new AnrWatchdog(runtime, tracker);
        new ViewTrackingManager(context.getClassLoader(), lifecycle, sync, runtime, experiments, bridge,
                new Worker(app), false);
        // An activity that is already in front when setup runs is fed to the lifecycle once, by
        // hand.
        Activity current = AppEnvironment.getCurrentActivity(app);
        if (current != null) {
            new ActivityLifecycleTask(created, lifecycle, current).run();
        }
        guard.sendPending(runtime);
        // Without a server there is no metadata URL, so no reload is started.
        if (base != null) {
            loader.reload();
        }
        // The manager is published last, so core() never returns a partly wired core; calls made
        // while setup runs return their defaults.
        manager = created;
        Logger.info(logTag, "setup done");
    }

    /**
     * 60000 ms is one minute. It is used when the properties give no poll interval.
     */
    static final long DEFAULT_POLL_MS = 60000L;
    /**
     * The most recent property error from setup, or null if none has occurred.
     */
    static volatile ApptimizeException lastSetupError;

    // The facade's calls. Each returns its default, and logs why, before setup or while the SDK is disabled.

    public static RuntimeException runTest(String testName, ApptimizeTest test) {
        // A failure that the variable returns is thrown to the caller; otherwise null is returned,
        // so the declared return value is never a non-null exception.
        RuntimeException error = new ExceptionVariable(test, testName, null).get();
        if (error != null) {
            throw error;
        }
        return null;
    }

    public static boolean isFeatureFlagOn(String name) {
        return new BooleanVariable(name, null).get();
    }

    public static int getInt(String name, int defaultValue) {
        return new IntVariable(defaultValue, name, null).get();
    }

    public static String getString(String name, String defaultValue) {
        return new StringVariable(defaultValue, name, null).get();
    }

    public static <T> T getValue(final ApptimizeVar<T> variable) {
        ApptimizeCore core = core("getValue");
        // Before setup, or while the SDK is disabled, the variable's own default is returned.
        return core == null ? ApptimizeVarUtil.<T>getDefaultValue(variable) : core.getVariableValue(variable);
    }

    public static String getAppKey() {
        return new AppKeyVariable().get();
    }

    public static String getUserKey() {
        return new UserKeyVariable().get();
    }

    public static String getCustomerUserId() {
        return new CustomerUserIdVariable().get();
    }

    public static void setCustomerUserId(String userId) {
        ApptimizeCore core = core("setCustomerUserId");
        if (core != null) {
            core.setUserId(userId);
        }
    }

    public static Map<Long, Map<String, Object>> getEnrollmentHistory() {
        return new ExperimentMapVariable(null).get();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeCore core = core("getTestInfo");
        // Returns null rather than an empty map before setup or while the SDK is disabled.
        return core == null ? null : core.getTestInfos();
    }

    public static void track(String eventName) {
        ApptimizeCore core = core("track");
        if (core != null) {
            core.track(eventName);
        }
    }

    public static void trackValue(String eventName, double value) {
        ApptimizeCore core = core("trackValue");
        if (core != null) {
            core.recordValue(eventName, value);
        }
    }

    public static void recordMetric(String metricName, double value) {
        ApptimizeCore core = core("recordMetric");
        if (core != null) {
            core.recordMetric(metricName, value);
        }
    }

    public static void trackEventWithProperties(String eventName, Map<String, Object> properties) {
        ApptimizeCore core = core("trackEventWithProperties");
        if (core != null) {
            core.trackEventWithProperties(eventName, TrackedEventKind.DEFAULT, properties);
        }
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        ApptimizeCore core = core("setUserAttributes");
        if (core != null) {
            core.setUserAttributes(attributes);
        }
    }

    public static void setUserAttribute(String key, Object value) {
        ApptimizeCore core = core("setUserAttribute");
        if (core != null) {
            // Writes into the DEFAULT scope, the same scope that getUserAttributes reads and
            // removeAllUserAttributes clears.
            core.setAttribute(AttributeScope.DEFAULT, key, value);
        }
    }

    public static void removeAllUserAttributes() {
        ApptimizeCore core = core("removeAllUserAttributes");
        if (core != null) {
            core.removeAttributes(AttributeScope.DEFAULT);
        }
    }

    public static Map<String, Object> getUserAttributes() {
        ApptimizeCore core = core("getUserAttributes");
        return core == null ? null : core.getAttributes(AttributeScope.DEFAULT);
    }

    public static void forceVariant(long variantId) {
        ApptimizeCore core = core("forceVariant");
        if (core != null) {
            // Goes straight to the experiment manager, whereas unforceVariant and
            // clearAllForcedVariants run their own tasks and do not consult core() here.
            core.getExperimentManager().addEnrollment(variantId);
        }
    }

    public static void unforceVariant(long variantId) {
        new RemoveVariantTask(variantId).run();
    }

    public static void clearAllForcedVariants() {
        new ClearVariantsTask().run();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeCore core = core("setOnExperimentRunListener");
        if (core != null) {
            core.addExperimentRunListener(listener);
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        ApptimizeCore core = core("setOnTestRunListener");
        if (core != null) {
            core.addTestRunListener(listener);
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        ApptimizeCore core = core("setOnTestEnrollmentChangedListener");
        if (core != null) {
            core.addEnrollmentListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeCore core = core("addOnExperimentsProcessedListener");
        if (core != null) {
            core.addExperimentsProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeCore core = core("removeOnExperimentsProcessedListener");
        if (core != null) {
            core.removeExperimentsProcessedListener(listener);
        }
    }

    // The running core, or null (logged) before setup or while the SDK is disabled.
    private static ApptimizeCore core(String call) {
        // The guard is asked first, so a disabled SDK is logged at VERBOSE and is not reported as
        // missing setup.
        if (guard != null && guard.logIfDisabled(ApptimizeOptions.LogLevel.VERBOSE, logTag, call)) {
            return null;
        }
        if (manager == null) {
            Logger.warn(logTag, call + " called before setup");
            return null;
        }
        // setup assigns the core before it publishes the manager, so this returns the core wired
        // at setup.
        return manager.getCore();
    }

    /** Disables the SDK in this process for good. */
    static void disable() {
        // The guard may still be null if setup never got that far; the manager is cleared either
        // way.
        if (guard != null) {
            guard.setDisabled(true);
        }
        manager = null;
    }

    /** Disables the running SDK: the server's kill switch. */
    static void onKillSwitch() {
        // Has the same effect as disable.
        disable();
    }

    /** Warns whatever the log level. */
    static void warnAlways(String message) {
        // Goes to android.util.Log directly, so Logger's level filtering does not apply.
        android.util.Log.w(logTag, message);
    }
}
