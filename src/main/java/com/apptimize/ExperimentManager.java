/*
 * Connects the public API to the stores: tracking calls update ResultsStore, send an event through
 * EventHub and ask the ResultsUploader to upload; attribute and forced-id changes rerun evaluation
 * through StateManager.loadState with a StateLoadedTask; fetched metadata is queued on a
 * SerialExecutor and applied through StateManager. Most methods lock this instance, and listener
 * callbacks are posted to the main thread or the shared pool, with listener references read under
 * the lock and invoked outside it. Mutating entry points return early once isShutdown is set, and
 * shutdown() stops the hub, the results store and the uploader for good.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Used internally to manage experiments, event tracking and the user id.
 */
public class ExperimentManager implements SyncedState
{
    private final SyncHub syncHub;
    /**
     * Application context
     */
    private final Context context;

    private ScopedTaskRunner runtime;

    private final Settings settings;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;

    private Bridge bridge;

    List<Callback> experimentListeners = new CopyOnWriteArrayList<Callback>();
    /**
     * Copied into a LinkedList under the lock in notifyProcessedListeners, so the posted task gets
     * a fixed list even if listeners are added or removed meanwhile.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    /**
     * Iterated without the manager's lock in notifyExperimentUsed and notifyEventTracked;
     * copy-on-write iteration walks a snapshot, so a listener added during a walk is only seen on
     * the next one.
     */
    private List<ManagerListener> managerListeners = new CopyOnWriteArrayList<ManagerListener>();

    /**
     * Notified when a test enrollment changes
     */
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * Used for tracking events that are recorded
     */
    final EventHub eventHub;
    private final SyncedEventLog eventLog;
    private final SyncedAttributes syncedAttributes;
    private final SessionTracker sessionTracker;
    private final ConfigManager configManager;

    /**
     * Used for tracking experiment state information like experiment choices
     */
    private final StateHolder stateHolder;

    /**
     * Used for tracking test participation locally
     */
    private final ExposureStore exposureStore;

    private final StateManager stateManager;

    // Flag to indicate if this experiment manager is shutdown.
    volatile boolean isShutdown = false;

    private final ResultsStore resultsStore;

    /**
     * Ids of experiments whose participation was already recorded
     */
    private final Set<Long> participatedIds = new HashSet<Long>();

    /**
     * Used for setting new experiment choices, and clearing old experiment choices
     */
    private final Set<Long> forcedIds;

    final ResultsUploader uploader;
    /**
     * Both stay null unless findAnalyticsHook found the hook class and both methods;
     * reportToAnalyticsHook does nothing while either is null.
     */
    private Method analyticsEventMethod = null;
    private Method analyticsTestsMethod = null;
    private String userId;
    private final String anonymousId;
    private final boolean offline;
    private StatsRecorder statsRecorder;
    /**
     * Summed from deltas in updatePreviewCount; reaching exactly zero calls stateManager.onRetry.
     * The same number serves as this state's checksum.
     */
    private int previewCount = 0;

    final boolean hasEnrollmentRules;

    private final SerialExecutor executor;

    public ExperimentManager(
            final StateHolder stateHolder,
            final EventHub eventHub,
            final SyncedEventLog eventLog,
            final ResultsStore resultsStore,
            final SyncedAttributes syncedAttributes,
            final SessionTracker sessionTracker,
            final ConfigManager configManager,
            final ExposureStore exposureStore,
            final Apptimize.OnExperimentRunListener experimentRunListener,
            final Apptimize.OnTestRunListener testRunListener,
            final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final SyncHub syncHub,
            String appKey,
            String anonymousId,
            String userId,
            Map<String, Object> attributes,
            Map<String, Object> flags,
            DataSource snapshotSource,
            DataSource experimentList,
            MetadataPreprocessor preprocessor,
            ResultsUploader uploader,
            Context context,
            ScopedTaskRunner runtime,
            StatsRecorder statsRecorder,
            boolean hasEnrollmentRules,
            boolean offline)
    {
        // Created first; applyMetadata hands every ReloadMetaDataTask to it instead of submitting
        // straight to ThreadPools.executor.
        this.executor = new SerialExecutor(ThreadPools.executor);
        this.settings = runtime.getSettings();

        this.stateHolder = stateHolder;
        this.eventHub = eventHub;
        this.eventLog = eventLog;
        this.resultsStore = resultsStore;
        this.syncedAttributes = syncedAttributes;
        this.sessionTracker = sessionTracker;
        this.configManager = configManager;
        this.exposureStore = exposureStore;
        this.syncHub = syncHub;
        this.anonymousId = anonymousId;
        this.userId = userId;
        this.uploader = uploader;
        this.context = context;
        this.runtime = runtime;
        this.experimentRunListener = experimentRunListener;
        // The caller's listeners are copied in, so later changes to that list do not reach this
        // manager; null means none.
        if(processedListeners != null)
            this.processedListeners.addAll(processedListeners);
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.hasEnrollmentRules = hasEnrollmentRules;
        this.statsRecorder = statsRecorder;
        this.offline = offline;

        // Looked up before the first reloadState, so the hook methods are set before any
        // experiment run can report to them.
        findAnalyticsHook();

        try {
            // Registers updatePreviewCount under strings[27] so other processes can call it
            // through the bridge; if getDeclaredMethod fails, bridge stays null and only an error
            // is logged.
            this.bridge = new ObjectProxyBuilder(this)
                    .addMethod(strings[27], ExperimentManager.class.getDeclaredMethod("updatePreviewCount", Integer.class))
                    .bind(runtime.getSyncHub());
        } catch (NoSuchMethodException e) {
            Logger.error(LOG_TAG, strings[29], e);
        }

        configManager.setListener(new IdListChangeListener(this));

        // StateManager receives the preprocessors in this order: the stats one, the config
        // manager's state, then the caller's.
        List<MetadataPreprocessor> holders = new ArrayList<MetadataPreprocessor>();
        holders.add(new StatsPreprocessor(statsRecorder));
        holders.add(configManager.getState());
        holders.add(preprocessor);

        this.stateManager = new StateManager(
                stateHolder,
                snapshotSource,
                experimentList,
                holders,
                this,
                statsRecorder,
                sessionTracker,
                anonymousId,
                userId,
                appKey,
                runtime,
                configManager.openSession());

        uploader.setManager(this);

        this.stateManager.addListener(new ManagerConfigListener(this));

        // Forced ids are restored from the stored state entry as a mutable copy, since the
        // enrollment methods change the set in place; without a stored entry the set starts empty.
        StateEntry saved = stateHolder.current();
        if (saved != null)
        {
            forcedIds = new HashSet<Long>(saved.getForcedIds());
            Logger.info(LOG_TAG, strings[28] + forcedIds.toString());

            if(BaseEvent.debugMode)
            {
                BaseTask.toggled = !BaseTask.toggled;
            }
        } else {
            forcedIds = new HashSet<Long>();
        }

        // The first evaluation runs last, once every field it reads is set; forcedIds is assigned
        // on both branches above, as a final field must be.
        reloadState(attributes, flags);
    }

    /**
     * Notifies the enrollment listener that the tests of the given snapshot were left because the user id changed.
     */
    void notifyUnenrolledOnUserIdChange(Snapshot snapshot)
    {
        if (snapshot == null)
        {
            return;
        }

        // Every currently enrolled test is reported with CUSTOMER_USER_ID_CHANGED; setUserId calls
        // this before replacing the id, while the old snapshot is still current.
        for (Enrollment enrollment : snapshot.getEnrollments(snapshot.getEnrolledIds()))
        {
            notifyUnenrolled(enrollment, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    void notifyEnrollmentChanges(Snapshot previous, Snapshot current)
    {
        // Snapshot.diff reports through EnrollmentDiffCallback, which routes to notifyEnrolled and
        // notifyUnenrolled; setUserId passes null as the previous snapshot.
        Snapshot.diff(previous, current, new EnrollmentDiffCallback(this));
    }

    /**
     * Reloads the experiment state with the given attribute maps
     */
    synchronized void reloadState(
            Map<String, Object> attributes,
            Map<String, Object> flags)
    {
        // Each public reload gets a fresh LoadDoneTask as its load callback; reloadForAttributes
        // passes an AttributeReloadTask instead.
        this.reloadState(attributes, flags, new LoadDoneTask());
    }

    /**
     * Reloads the experiment state with the given attribute maps
     * @param task Passed on to the load callback
     */
    private synchronized void reloadState(
            Map<String, Object> attributes,
            Map<String, Object> flags,
            BaseTask task)
    {
        // The non-short-circuit | makes both scopes update even when the first reports a change;
        // e.g. DEFAULT changed and FLAGS unchanged gives true | false = true with both calls made,
        // whereas || would skip storing the flags.
        boolean attributesChanged = syncedAttributes.setAttributes(AttributeScope.DEFAULT, attributes) | syncedAttributes.setAttributes(AttributeScope.FLAGS, flags);

        final ResultsSnapshot results = resultsStore.getMetadata();
        final EvalContext evalContext = createEvalContext();

        // Results and the EvalContext are taken after the attributes above are stored, so this
        // load evaluates them; forcedIds goes in as the live set, not a copy.
        stateManager.loadState(results, forcedIds, evalContext, new StateLoadedTask(this, attributesChanged, results, task));
    }

    /**
     * @param attributesChanged - also store tracking records of the enrolled experiments
     */
    synchronized void onStateLoaded(boolean attributesChanged, ResultsSnapshot results)
    {
        Logger.debug(LOG_TAG, strings[22]);

        final Snapshot prevSnapshot = getCurrentState();

        if(prevSnapshot != null)
        {
            exposureStore.update(prevSnapshot);
        }

        if(attributesChanged)
        {
            // Only when attributes changed: one tracking record per enrolled id goes out with the
            // id set, so an enrollment event follows every attribute change.
            List<TrackingRecord> updatedData = new LinkedList<TrackingRecord>();
            for (Long enrolledId : getEnrolledIds())
            {
                updatedData.add(createTrackingRecord(enrolledId.longValue()));

                if(BaseEvent.debugMode)
                {
                    break;
                }
            }
            eventHub.trackEnrollments(getEnrolledIds(), updatedData);
        }

        // An upload is scheduled when the results version is newer than the last uploaded one or
        // events are waiting, e.g. version 7 against uploaded 6 schedules even with no events; ||
        // skips hasEvents, which opens a database transaction, when the version check already
        // passes.
        if(results.getVersion() > resultsStore.getUploadedVersion() || eventHub.hasEvents())
        {
            uploader.schedule();
        }
    }

    /**
     * Applies the given experiment metadata.
     * @param metadata The metadata to apply
     * @param urlHash The hash of the url it was loaded from
     * @param etag Its entity tag
     */
    synchronized void applyMetadataNow(final Metadata metadata,
                        final String urlHash,
                        final String etag,
                        final boolean force)
    {
        // Checked under the same lock that shutdown() takes, so once shutdown() returns no
        // metadata is applied.
        if(isShutdown)
        {
            // Disallow events if we are already shutdown
            return;
        }

        // Results, forced ids and a fresh EvalContext are read when the task runs, not when the
        // metadata was fetched.
        stateManager.applyMetadata(
                metadata, urlHash, etag, force,
                resultsStore.getMetadata(), forcedIds, createEvalContext());
    }

    /**
     * Applies the given experiment metadata on the executor.
     * @param metadata The metadata to apply
     * @param urlHash The hash of the url it was loaded from
     * @param etag Its entity tag
     */
    void applyMetadata(
            final Metadata metadata, final String urlHash, final String etag, final boolean force)
    {
        // Returns at once; ReloadMetaDataTask runs later on the serial executor, so a caller such
        // as ExperimentLoader cannot assume the metadata is applied on return.
        executor.execute(new ReloadMetaDataTask(this, metadata, urlHash, etag, force));
    }

    public synchronized void applyOrDeferMetadata(final Metadata metadata, final String urlHash, final String etag)
    {
        if(isShutdown)
        {
            // Disallow events if we are already shutdown
            return;
        }

        // Same inputs as applyMetadataNow, without force.
        stateManager.applyOrDeferMetadata(
                metadata, urlHash, etag,
                resultsStore.getMetadata(), forcedIds, createEvalContext());
    }

    public synchronized void previewMetadata(Metadata metadata)
    {
        if(isShutdown)
        {
            // Disallow events if we are already shutdown
            return;
        }

        stateManager.previewMetadata(metadata);
    }

    public synchronized void discardPreview()
    {
        if(isShutdown)
        {
            return;
        }

        stateManager.discardPending();
    }

    synchronized void onResultsProcessed(boolean previewActive, ResultsSnapshot results)
    {
        // Clearing participatedIds lets the next enrollById or enrollByName call for each
        // experiment record participation again under the new results.
        participatedIds.clear();

        List<TrackingRecord> updatedData = new LinkedList<TrackingRecord>();
        for (Long enrolledId : getEnrolledIds())
        {
            updatedData.add(createTrackingRecord(enrolledId.longValue()));

            if(BaseEvent.debugMode)
            {
                break;
            }
        }

        // During a preview the metadata event carries a limit of -1 rather than the revision; e.g.
        // revision 12 is sent only when no preview is active.
        if (previewActive)
            eventHub.trackMetadata(-1, getEnrolledIds(), updatedData);
        if (!previewActive || BaseEvent.debugMode)
            eventHub.trackMetadata(getCurrentEntry().getMetadata().getRevision(), getEnrolledIds(), updatedData);

        // Exposures are refreshed from the processed state before the results store takes the new
        // variants and entries.
        exposureStore.update(getCurrentState());

        resultsStore.update(results.getVariantsById(), results.getEntries());

        Map<String, Object> deviceAttributes;
        try
        {
            // If reading device attributes throws, an empty map takes its place, so processing
            // goes on and the SDK scope is set from that empty map.
            deviceAttributes = syncHub.getDeviceAttributes();
        }
        catch (RuntimeException e)
        {
            Logger.error(LOG_TAG, strings[26], e);
            deviceAttributes = new HashMap<String, Object>();
        }

        // Enrollments are sent again only when the SDK attributes changed, reusing the records
        // built above.
        if(syncedAttributes.setAttributes(AttributeScope.SDK, deviceAttributes))
        {
            eventHub.trackEnrollments(getEnrolledIds(), updatedData);
        }
        // Upload and notifications come last, after all stores above are updated.
        uploader.upload();
        notifyExperimentListeners();
        notifyProcessedListeners();
    }

    final synchronized void notifyExperimentListeners()
    {
        // Runs on the shared ThreadPools.executor, unlike the processed and enrollment callbacks,
        // which go to the main thread.
        ThreadPools.executor.submit(new NotifyExperimentListenersTask(this));
    }

    final void notifyProcessedListeners()
    {
        // Copy list under lock.
        final LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this)
        {
            // Pairs with add and removeProcessedListener, which lock the same monitor; the copy is
            // posted after the lock is released.
            listeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(processedListeners);
        }

        // Posted to the main thread, so processed listeners never run on the caller's thread.
        AppEnvironment.postOnMainThread(new NotifyExperimentsProcessedTask(this, listeners));
    }

    void notifyUnenrolled(
            Enrollment enrollment,
            Apptimize.UnenrollmentReason reason)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        // The listener is read under the lock and called from a posted task, so a listener set
        // meanwhile applies from the next notification on.
        synchronized (this)
        {
            listener = enrollmentListener;
        }

        if (listener != null)
        {
            // Test info is built on the calling thread, so the posted task reports values fixed at
            // this moment.
            final ApptimizeTestInfo testInfo = createTestInfo(enrollment);
            AppEnvironment.postOnMainThread(new UnenrollmentNotifyTask(listener, testInfo, reason));
        }
    }

    void notifyEnrolled(final Enrollment enrollment)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this)
        {
            listener = enrollmentListener;
        }

        if (listener != null)
        {
            final ApptimizeTestInfo testInfo = createTestInfo(enrollment);
            AppEnvironment.postOnMainThread(new EnrollmentNotifyTask(this, listener, testInfo));
        }
    }

    final synchronized EvalContext createEvalContext()
    {
        // Revision 0 before any metadata entry exists, otherwise the current metadata's revision,
        // which EvalContext carries for id-list fetches.
        int currentRevision = getCurrentEntry() == null ? 0 : getCurrentEntry().getMetadata().getRevision();
        // Mapping to note: getFlags supplies the session tracker's map for the flags slot,
        // getFeatures the config manager's groups for ids, and the stats recorder supplies the
        // kind.
        return new EvalContext(syncHub,
                getAttributes(),
                getOverrides(),
                getFlags(),
                getExperimentHistory(),
                getFeatures(),
                statsRecorder.getKind(),
                currentRevision);
    }

    /**
     * Pins the given experiment id and reloads the experiment state
     * @param experimentId The experiment to pin
     */
    public void addEnrollment(final Long experimentId)
    {
        if (isShutdown)
            return;

        // The set is changed first, then evaluated by reloadState with empty attribute maps, then
        // stored into the current state entry.
        forcedIds.add(experimentId);

        reloadState(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap());

        // storeForcedIds writes into whatever state entry is current then, and keeps nothing if
        // there is none.
        storeForcedIds();
    }

    /**
     * Removes the given id from the forced ids and reloads the experiment state
     */
    public void removeEnrollment(Long id){

        if (isShutdown)
            return;

        // Removing an id that was never forced still reloads and stores.
        forcedIds.remove(id);
        reloadState(Collections.<String, Object>emptyMap(),
                                Collections.<String, Object>emptyMap());
        storeForcedIds();
    }

    /**
     * Clears the forced ids and reloads the experiment state
     */
    public void clearEnrollments(){

        if (isShutdown)
            return;

        // An already empty set is still reloaded and stored.
        forcedIds.clear();
        reloadState(Collections.<String, Object>emptyMap(),
                                Collections.<String, Object>emptyMap());
        storeForcedIds();
    }


    public synchronized void addExperimentListener(Callback callback)
    {
        experimentListeners.add(callback);
    }

    public synchronized void addManagerListener(ManagerListener listener)
    {
        managerListeners.add(listener);
    }

    /**
     * Stores the current experiment state together with the forced ids
     */
    public synchronized void storeForcedIds()
    {
        if (isShutdown)
            return;

        StateEntry cfg = stateHolder.current();

        // With no stored entry the ids are only logged, not persisted; they stay in memory until a
        // later call finds an entry.
        if (cfg == null)
        {
            Logger.warn(LOG_TAG, strings[56]);
            return;
        }

        StateEntry forcedEntry = cfg.withForcedIds(forcedIds);
        stateHolder.set(forcedEntry);
    }

    public synchronized void storeProcessForcedIds()
    {
        if (isShutdown)
            return;
        StateEntry cfg = stateHolder.current();
        if (cfg == null)
        {
            Logger.warn(LOG_TAG, strings[71]);
            return;
        }
        // Persists the settings' forced ids rather than this manager's set, which is left
        // unchanged.
        StateEntry forcedEntry = cfg.withForcedIds(settings.getForcedIds());
        stateHolder.set(forcedEntry);
    }

    /**
     * @return the id of the stored experiment state, or null if there is none
     */
    public synchronized Long getStoredStateVersion()
    {
        StateEntry cfg = stateHolder.current();
        if (cfg != null)
        {
            return cfg.getVersion();
        }
        return null;
    }

    void updatePreviewCount(Integer delta)
    {
        Logger.trace(LOG_TAG, strings[23] + delta);
        // Outside the primary process the delta goes through the bridge together with the current
        // checksum.
        if (!runtime.getSyncHub().isPrimary())
        {
            bridge.invoke(strings[24], getChecksum(), delta);

            if(!BaseEvent.debugMode)
            {
                return;
            }
        }

        // Deltas sum up, e.g. +1, +1, -1, -1 returns to 0, and only the step that lands on exactly
        // 0 calls stateManager.onRetry under the lock.
        previewCount += delta.intValue();
        Logger.trace(LOG_TAG, strings[25] + previewCount);
        if(previewCount == 0)
        {
            synchronized (this)
            {
                stateManager.onRetry();
            }
        }
    }

    // The state kept in step across processes is the preview counter; it is not stored.
    @Override
    public synchronized long getChecksum()
    {
        return previewCount;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void flushPending()
    {
    }

    @Override
    public void reportChecksum()
    {
        bridge.sendChecksum(getChecksum());
    }

    public void listenToPreviewCount(PreviewCountSource source)
    {
        source.addListener(new PreviewCountListener(this));
    }

    public void addEntries(List<AttributeMap> entries) {
        if(isShutdown)
            return;

        eventHub.addEntries(entries);
    }

    public void removeEntries(List<AttributeMap> entries) {
        if(isShutdown)
            return;

        eventHub.removeEntries(entries);
    }

    /**
     * Return the experiment which belongs to experiment_name, or null if there is none
     * @param experiment_name
     */
    public Experiment getVariant(String experiment_name)
    {
        if(isShutdown)
            return null;

        // The id is captured under the lock and read in finally, so notifyExperimentUsed runs
        // outside the lock for every known name, whether the result is enrolled, a default or
        // null.
        Long experiment_id = null;
        try
        {
            synchronized (this)
            {
                Snapshot snapshot = getCurrentState();

                if(snapshot == null)
                {
                    return null;
                }

                experiment_id = snapshot.getExperimentIds().get(experiment_name);

                // An enrolled variant wins over a default of the same name; a name in neither map
                // returns null.
                Experiment enrolled = snapshot.getEnrolled().get(experiment_name);
                if (enrolled != null)
                {
                    return enrolled;
                }

                Experiment fallback = snapshot.getDefaults().get(experiment_name);
                if (fallback != null)
                {
                    if(fallback instanceof ValueExperiment)
                    {
                        Logger.verbose(LOG_TAG, strings[49] + StringUtil.formatKey(experiment_name) + strings[48]);
                    }
                    if(!(fallback instanceof ValueExperiment) || BaseEvent.debugMode)
                    {
                        Logger.verbose(LOG_TAG, strings[50] + StringUtil.formatKey(experiment_name) + strings[51]);
                    }
                }
                return fallback;
            }
        }
        finally
        {
            if (experiment_id != null)
            {
                notifyExperimentUsed(experiment_id.longValue());
            }
        }
    }

    private void notifyExperimentUsed(final long experiment_id) {
        // Listeners run synchronously on the calling thread, in the order they were added.
        for (final ManagerListener listener : managerListeners) {
            listener.onExperimentUsed(experiment_id);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    private void notifyEventTracked(final String eventType, final TrackedEventKind scope, final Map<String, Object> details)
    {
        for (final ManagerListener listener : managerListeners)
        {
            listener.onEventTracked(eventType, scope, details);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    private void notifyExperimentRun(Long experiment_id, boolean firstRun)
    {
        Enrollment enrollment;

        final Apptimize.OnExperimentRunListener experimentRunListener;
        final Apptimize.OnTestRunListener testRunListener;
        final Snapshot snapshot;

        // Snapshot, listeners and enrollment are read together under the lock; the main-thread
        // posts happen after it is released.
        synchronized (this)
        {
            snapshot = getCurrentState();

            if (snapshot == null)
            {
                return;
            }

            experimentRunListener = this.experimentRunListener;
            testRunListener = this.testRunListener;

            StoredMetadata base = snapshot.getEntry().getMetadata();
            // Only full Metadata can resolve the enrollment; any other StoredMetadata ends the
            // call without notifying anyone.
            if (base instanceof Metadata)
            {
                enrollment = ((Metadata) base).getEnrollment(experiment_id.longValue());

                // The analytics hook is told only on a first run, and it runs under this lock on
                // the calling thread.
                if (firstRun) {
                    reportToAnalyticsHook(enrollment);
                }

                if(BaseEvent.debugMode)
                {
                    enrollment = null;
                }
            }
            else
            {
                enrollment = null;
            }
        }

        if (enrollment == null)
        {
            return;
        }

        // Recorded for every run that reaches here, whether or not a listener is set.
        Diagnostics.record(strings[68] + firstRun
                + strings[67]
                + (experimentRunListener != null ? strings[70] : strings[69])
                + " " + enrollment.getExperimentId() + "" + enrollment.getExperimentName() + "" + enrollment.getVariantName());

        if (experimentRunListener != null)
        {
            AppEnvironment.postOnMainThread(new ExperimentRunNotifier(
                    this, experimentRunListener, enrollment, firstRun));
        }

        if (testRunListener != null)
        {
            // Built here, before posting, so the test info reflects the state at this call.
            final ApptimizeTestInfo testInfo = createTestInfo(enrollment);
            AppEnvironment.postOnMainThread(new TestRunNotifyTask(this, testRunListener, testInfo, firstRun));
        }
    }

    /**
     * Records participation in the experiment with the given name.
     * @param experiment
     */
    public synchronized void enrollByName(String experiment)
    {
        if (isShutdown)
        {
            return;
        }

        Snapshot snapshot = getCurrentState();
        if (snapshot == null)
        {
            return;
        }

        // An unknown name, or an experiment with no enrollment in the metadata, returns without
        // recording anything.
        Long experimentId = snapshot.getExperimentIds().get(experiment);
        if (experimentId == null)
        {
            return;
        }

        Enrollment enrollment = findEnrollment(experimentId.longValue());
        if (enrollment == null)
        {
            return;
        }

        // Only an enrolled experiment is recorded; a name known only through defaults stops here.
        if (snapshot.getEnrolled().containsKey(experiment))
        {
            int currentVariantId = enrollment.getCohortId();
            // recordExposure's result becomes firstRun, which gates the analytics hook and is
            // passed to the run listeners.
            boolean firstRun = exposureStore.recordExposure(experimentId.longValue(), currentVariantId);

            notifyExperimentRun(experimentId, firstRun);

            // add returns false for an id already present, so participation is recorded, tracked,
            // stored and uploaded at most once per id until onResultsProcessed clears the set; the
            // run notification above fires on every call.
            boolean isNewlyParticipate = participatedIds.add(experimentId);

            if (isNewlyParticipate)
            {
                if (Diagnostics.diagnosticsVersion != null)
                {
                    Diagnostics.record(strings[44] + experimentId +
                            "" + enrollment.getExperimentName() + "" +
                            enrollment.getVariantName());
                }

                resultsStore.recordParticipation(experimentId.longValue());

                eventHub.trackParticipation(createTrackingRecord(experimentId.longValue()));

                storeEnrolledVariant(experimentId.longValue());

                this.uploader.upload();
            }
        }
    }

    /**
     * find an enrollment object based on an experiment id, falling back to the current snapshot's state
     */
    private Enrollment findEnrollment(long experimentId) {
        // Prefers the StateManager's current entry, then the current snapshot's; without an entry,
        // or with stored metadata that is not full Metadata, the result is null.
        StateEntry snapshotEntry = this.stateManager.getCurrentEntry();
        if (snapshotEntry == null) {
            snapshotEntry = getCurrentState().getEntry();
            if (snapshotEntry == null) {
                return null;
            }
        }

        final StoredMetadata base = snapshotEntry.getMetadata();
        if (!(base instanceof Metadata)) {
            return null;
        }

        return ((Metadata) base).getEnrollment(experimentId);
    }

    /**
     * Create a tracking record object for the experiment with the supplied id
     */
    private TrackingRecord createTrackingRecord(long experimentId) {
        Enrollment enrollment = findEnrollment(experimentId);
        // An unknown experiment still yields a record, with -1 for the variant and cohort; e.g. id
        // 42 gives (42, -1, -1).
        return enrollment == null ? new TrackingRecord(experimentId, -1L, -1L)
                : new TrackingRecord(enrollment.getExperimentId(), enrollment.getId(), enrollment.getCohortId());
    }

    /**
     * Stores the enrolled variant for the supplied experiment if it is not stored yet.
     */
    private void storeEnrolledVariant(long id) {
        Enrollment enrollment = findEnrollment(id);
        if (enrollment == null) {
            return;
        }

        if (enrollment.getCohortId() != -1) {
            String experimentString = "" + id +
                    "" + enrollment.getId();
            String experimentIdKey = "" + enrollment.getTestId() +
                    "" + enrollment.getId();
            // The two INTERNAL attributes, keyed by concatenated ids, are both set to the cohort
            // when either is missing, so an existing pair is never overwritten; INTERNAL writes
            // never trigger a reload in setAttributes.
            if (syncedAttributes.getAttributeValue(AttributeScope.INTERNAL,
                    experimentString) == null || syncedAttributes.getAttributeValue(AttributeScope.INTERNAL,
                    experimentIdKey) == null) {
                Logger.debug(LOG_TAG, strings[33] + experimentString +
                        strings[32] + experimentIdKey + strings[31] +
                        String.valueOf(enrollment.getCohortId()));
                setAttribute(AttributeScope.INTERNAL, experimentString,
                        new Integer(enrollment.getCohortId()));
                setAttribute(AttributeScope.INTERNAL, experimentIdKey,
                        new Integer(enrollment.getCohortId()));
                if (BaseEvent.debugMode) {
                    Logger.debug(LOG_TAG, strings[30]);
                }
            } else {
                Logger.debug(LOG_TAG, strings[30]);
            }
        }
    }

    /**
     * Records participation in the experiment with the given id.
     * @param id The experiment id
     */
    public void enrollById(long id)
    {
        if(isShutdown)
        {
            DebugLogger.logMessageWithStack(strings[58] + id);
            return;
        }

        DebugLogger.logMessageWithStack(strings[60] + id);

        synchronized (this)
        {
            // The first locked block only claims the id; a repeat call returns here, reporting a
            // run with firstRun false when the id is still enrolled, and never reaches the finally
            // below.
            boolean isNewlyParticipated = participatedIds.add(id);
            if (!isNewlyParticipated)
            {
                DebugLogger.logKeyValue(strings[57], Long.valueOf(id));

                if (getEnrolledIds().contains(id))
                {
                    DebugLogger.logKeyValue(strings[61], Long.valueOf(id));
                    notifyExperimentRun(Long.valueOf(id), false);
                }

                return;
            }
        }

        try
        {
            synchronized (this)
            {
                // Participation goes into the results store for any id, enrolled or not; the
                // enrolled check only gates the event, the exposure, the run notification and the
                // stored variant.
                resultsStore.recordParticipation(id);

                if (getEnrolledIds().contains(id))
                {
                    DebugLogger.logKeyValue(strings[59], Long.valueOf(id));

                    eventHub.trackParticipation(createTrackingRecord(id));

                    boolean firstRun = false;

                    Enrollment enrollment = findEnrollment(id);
                    if (enrollment != null) {
                        firstRun = exposureStore.recordExposure(id, enrollment.getCohortId());
                    }

                    notifyExperimentRun(Long.valueOf(id), firstRun);
                    storeEnrolledVariant(id);
                }

                // The upload request is made for unenrolled ids too.
                uploader.upload();
            }
        }
        finally
        {
            // Only first calls reach this finally, so notifyExperimentUsed runs once per claimed
            // id, outside the lock.
            notifyExperimentUsed(id);
        }
    }

    /**
     * Track a value for the given event
     * @param event_name
     * @param value
     */
    public void trackValue(String event_name, double value)
    {
        if (isShutdown)
            return;

        synchronized (this)
        {
            // Uses resultsStore.addValue, where recordValue uses setValue; listeners are told
            // inside the lock, after the hub.
            resultsStore.addValue(event_name, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(strings[52], value);

            eventHub.trackEvent(event_name, TrackedEventKind.DEFAULT, details);
            notifyEventTracked(event_name, TrackedEventKind.DEFAULT, details);

            this.uploader.upload();

        }
    }

    /**
     * Track that an event happened one time
     * @param event_name
     */
    public void track(final String event_name)
    {
        if (isShutdown)
            return;

        synchronized (this)
        {
            // A plain occurrence adds 1.0 and sends an empty details map.
            resultsStore.addValue(event_name, 1.0);

            final HashMap<String,Object> details = new HashMap<String, Object>();
            eventHub.trackEvent(event_name, TrackedEventKind.DEFAULT, details);
            notifyEventTracked(event_name, TrackedEventKind.DEFAULT, details);

            this.uploader.upload();

        }
    }

    public void trackEvent(final String event_name, final TrackedEventKind scope, final Map<String, Object> details)
    {
        if (isShutdown)
            return;

        if (Diagnostics.diagnosticsVersion != null)
        {
            Diagnostics.record(strings[43] + scope + strings[40] +
                    (event_name == null ? strings[41] : event_name) + "");
        }

        // A null name throws only after the diagnostics record above, which puts strings[41] in
        // its place.
        if (event_name == null)
        {
            throw new NullPointerException(strings[42]);
        }

        // Listeners hear about the event before the lock is taken, and before the results store
        // and the hub.
        notifyEventTracked(event_name, scope, details);

        synchronized(this)
        {
            // DIAGNOSTIC and SYSTEM events are sent but never counted; other scopes add 1.0 under
            // the scope's metric prefix joined to metricName's result.
            if (scope != TrackedEventKind.DIAGNOSTIC && scope != TrackedEventKind.SYSTEM)
            {
                resultsStore.addValue(scope.getMetricPrefix() + metricName(event_name, scope, details), 1.0);
            }

            eventHub.trackEvent(event_name, scope, details);

            this.uploader.upload();

        }
    }

    /**
     * For VIEW and INTERACTION the name is assembled from values in details, joined with
     * separators from the string table, and details must then be non-null since containsKey is
     * called on it. Every other scope uses event_name as is, e.g. "signup" stays "signup" before
     * the prefix is added.
     */
    private static String metricName(String event_name, TrackedEventKind scope, Map<String, Object> details)
    {
        String name = "";

        if (scope == TrackedEventKind.VIEW || scope == TrackedEventKind.INTERACTION)
        {
            if(details.containsKey(strings[7]))
                name += details.get(strings[10]);

            boolean checkSecond = true;
            if(strings[16].equals(details.get(strings[20])))
            {
                checkSecond = false;
                if(details.containsKey(strings[8]))
                {
                    if(name.length() > 0) name += strings[14];
                    name += details.get(strings[18]);
                    checkSecond = BaseEvent.debugMode;
                }
            }
            if(checkSecond && strings[11].equals(details.get(strings[17])) &&
                    details.containsKey(strings[21]))
            {
                if(name.length() > 0) name += strings[13];
                name += details.get(strings[12]);
            }

            if(details.containsKey(strings[15]))
            {
                if(name.length() > 0)
                {
                    name += strings[9] + details.get(strings[6]) + "";
                    if(!BaseEvent.debugMode)
                    {
                        return name;
                    }
                }
                name += details.get(strings[19]);
            }
        } else {
            name = event_name;
        }

        return name;
    }

    public void trackWithProperties(final String event_name, final Map<String, Object> details)
    {
        if (isShutdown)
            return;
        synchronized (this)
        {
            // Sent as an event only: nothing is added to the results store and no listener is
            // told.
            eventHub.trackWithProperties(event_name, details);

            this.uploader.upload();

        }
    }

    /**
     * Increment the given counter by one
     * @param counter
     */
    public void incrementCounter(String counter)
    {
        if (isShutdown)
            return;

        // Same work as track() except that listeners are told before the lock is taken.
        final HashMap<String,Object> details = new HashMap<String, Object>();
        notifyEventTracked(counter, TrackedEventKind.DEFAULT, details);

        synchronized (this)
        {
            resultsStore.addValue(counter, 1.0);
            eventHub.trackEvent(counter, TrackedEventKind.DEFAULT, details);

            this.uploader.upload();

        }
    }

    /**
     * Record a value for the given field
     * @param field The name of the value
     * @param value The value
     */
    public void recordValue(String field, double value)
    {
        if (isShutdown)
            return;

        synchronized (this)
        {
            // setValue rather than addValue; the same details map goes to the hub and to the
            // listeners.
            resultsStore.setValue(field, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(strings[53], value);

            eventHub.trackEvent(field, TrackedEventKind.DEFAULT, details);
            notifyEventTracked(field, TrackedEventKind.DEFAULT, details);

            this.uploader.upload();
        }
    }

    /**
     * Synchronously upload the saved events
     */
    public void uploadResults()
    {
        if (isShutdown)
            return;

        /*
         * Copy everything we need under the synchronized block.
         */
        final ResultsSnapshot results;
        final Map<String, Object> flags;
        final Map<String, Object> attributes;
        final long uploadedVersion;
        final List<JSONObject> events;
        final StateEntry entry;
        final List<JSONObject> summaries;

        // Everything the upload needs is read in one locked block; the network call then runs
        // without the lock, so tracking calls are not held up by it.
        synchronized (this)
        {
            entry = stateManager.getCurrentEntry();
            if (entry == null)
            {
                Logger.notice(LOG_TAG, strings[45]);
                return;
            }
            results = resultsStore.getMetadata();
            attributes = syncedAttributes.getPrimaryAttributes();
            // flags receives every attribute, while attributes holds only the primary scope.
            flags = syncedAttributes.getAllAttributes();
            uploadedVersion = resultsStore.getUploadedVersion();
            // getRecords flushes the hub's buffer on its queue thread and waits for it, all while
            // this lock is held.
            events = eventHub.getRecords();
            summaries = entry.getMetadata().getSummaries();

            // Without summaries nothing is sent, and the collected events stay stored for the next
            // try.
            if(summaries == null || summaries.size() == 0)
            {
                Logger.notice(LOG_TAG, strings[46]);
                return;
            }
        }
        HttpURLConnection conn = this.uploader.upload(summaries, entry, results, attributes, flags, uploadedVersion, events, getCurrentState());
        if (conn != null)
        {
            // On a null connection neither the results nor the events are marked, so the next call
            // sends them again.
            resultsStore.markUploaded(results);
            eventHub.onUploaded(events, conn);
        }

    }

    /**
     * Marks this instance as shut down and shuts down its stores and queue
     */
    public synchronized void shutdown()
    {
        // isShutdown is volatile, so the unlocked checks in the entry points see this at once and
        // turn new work away while the parts below stop; nothing ever resets it.
        isShutdown = true;
        eventHub.stop();
        resultsStore.stop();
        uploader.stop();
    }

    /**
     * return the list of experiments held in the current snapshot, or an empty list if there is none
     */
    public synchronized List<TriggerValue> getUpdates()
    {
        if (isShutdown)
        {
            // A fresh mutable empty list on shutdown or with no snapshot; otherwise the snapshot's
            // own list.
            return new ArrayList<TriggerValue>();
        }

        Snapshot snapshot = stateManager.getSnapshot();
        if (snapshot == null)
        {
            return new ArrayList<TriggerValue>();
        }

        return snapshot.getUpdates();
    }

    /**
     * @return The current experiment configuration.
     */
    public synchronized StateEntry getCurrentEntry()
    {
        return stateManager.getCurrentEntry();
    }

    /* ------------------------------------------------------------
     * User Context
     *
     * ------------------------------------------------------------
     */

    /**
     * Update the persistent custom fields in the user's record
     * @param attributes The attributes to set
     */
    public synchronized void updateAttributes(Map<String, Object> attributes)
    {
        setAttributes(AttributeScope.DEFAULT, attributes);
    }

    /**
     * Update a user record value with the corresponding <code>key</code> in the given scope.
     *
     * @param key            Key of the target user record
     * @param value          Value to save
     * @param scope             Scope in which this value is kept
     */
    public synchronized void setAttribute(AttributeScope scope, String key, Object value) {
        // SingleEntryMap wraps the one pair, so single writes share the map path, including its
        // reload rule.
        setAttributes(scope, new SingleEntryMap(this, key, value));
    }

    /**
     * Update a set of user record values
     * @param scope             Scope in which this value is kept
     * @param attributes        Key-value pairs that we are adding or editing
     */
    public synchronized void setAttributes(AttributeScope scope,
                               Map<String, Object> attributes) {
        if(isShutdown)
        {
            return;
        }

        boolean changed = syncedAttributes.setAttributes(scope, attributes);

        // Reloads only for a real change outside INTERNAL, so storeEnrolledVariant's writes never
        // re-evaluate.
        if (changed && scope != AttributeScope.INTERNAL) {
            this.reloadForAttributes(strings[62]);
        }
    }

    public synchronized void removeAttributes(AttributeScope attribute) {
        removeAttributes(Arrays.asList(attribute));
    }

    public synchronized void removeAttributes(List<AttributeScope> listOfScopes) {
        if (isShutdown)
        {
            return;
        }

        for (AttributeScope scope:listOfScopes)
        {
            syncedAttributes.removeAttributes(scope);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }

        // Removal reloads whether or not anything was removed, subject to the Metadata check in
        // reloadForAttributes.
        reloadForAttributes(strings[47]);
    }

    private synchronized void reloadForAttributes(String label)
    {
        final StateEntry snapshotEntry = stateManager.getCurrentEntry();
        // Reloads only when a full Metadata entry exists; before that, attribute changes are
        // stored but not evaluated.
        if ((snapshotEntry != null) &&
                (snapshotEntry.getMetadata() instanceof Metadata)) {
            this.reloadState(Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap(),
                    new AttributeReloadTask(label));
        }
    }

    private synchronized void findAnalyticsHook()
    {
        try {
            // Looked up once at construction by reflection; a missing class is logged at info
            // level and a missing method as a warning, leaving the method fields null or only
            // partly set.
            final Class<?> hookClass = Class.forName(strings[5]);
            analyticsEventMethod = hookClass.getDeclaredMethod(strings[2], new Class[]{
                    String.class, Map.class});
            analyticsTestsMethod = hookClass.getDeclaredMethod(strings[3], new Class[] {
                    String.class, String[].class});
            Logger.info(LOG_TAG, strings[0]);
        } catch (final ClassNotFoundException cnfe) {
            Logger.info(LOG_TAG, strings[4]);
        } catch (final NoSuchMethodException nsme) {
            Logger.warn(LOG_TAG, strings[1]);
        }
    }

    public synchronized void reportToAnalyticsHook(final Enrollment enrollment)
    {
        // Skipped unless both hook methods were found and offline is true.
        if (analyticsEventMethod == null || analyticsTestsMethod == null || !offline) {
            return;
        }

        try {
            String source = strings[34];
            String testName = enrollment.getExperimentName();
            String variantName = enrollment.getVariantName();

            Map<String, String> params = new HashMap<String, String>();
            params.put(strings[38], enrollment.getExperimentName());
            params.put(strings[36],
                    enrollment.getVariantName());
            params.put(strings[37],
                    testName + "" + variantName);
            // invoke with a null receiver calls the hook's static methods: the first gets the name
            // map, the second one test-variant string per participated test.
            analyticsEventMethod.invoke(null, source, params);
            Map<String, ApptimizeTestInfo> infos = getTestInfos();
            List<String> result = new ArrayList<String>();
            for (String key : infos.keySet()) {
                ApptimizeTestInfo info = infos.get(key);
                if (info.userHasParticipated()) {
                    String tv = info.getTestName() + ""
                            + info.getEnrolledVariantName();
                    result.add(tv);
                }

                if(BaseEvent.debugMode)
                {
                    break;
                }
            }
            analyticsTestsMethod.invoke(
                    null,
                    source,
                    result.toArray(new String[result
                            .size()]));
        } catch (final IllegalAccessException iae) {
            // Reflection failures are logged and swallowed, so a failing hook never breaks the run
            // notification that called it.
            Logger.warn(LOG_TAG, strings[35]);
        } catch (final InvocationTargetException e) {
            Logger.warn(LOG_TAG, strings[39]);
        }
    }

    private ApptimizeTestInfo createTestInfo(final Enrollment enrollment)
    {
        final Long experimentId = enrollment.getId();
        // A null enrolled time or no stored exposure leaves that date null; exposure times are ms
        // since the epoch.
        final Date enrolledDate = enrollment.getEnrolledTime() != null ? new Date(enrollment.getEnrolledTime().longValue()) : null;
        final Map<Long, Long> exposures = exposureStore.getExposures();
        final Date updatedDate = exposures.containsKey(enrollment.getId()) ?
                new Date(exposures.get(enrollment.getId()).longValue()) : null;

        final String overrideKey = "" + experimentId + "" + enrollment.getId();
        Integer overrideApplied = (Integer) syncedAttributes.getAttributeValue(AttributeScope.INTERNAL, overrideKey);
        if (overrideApplied == null)
        {
            overrideApplied = 0;
        }

        return new ApptimizeTestInfo(
                enrollment.getExperimentName(),
                enrollment.getTestId(),
                enrollment.getVersionId(),
                enrollment.getVariantName(),
                enrollment.getExperimentId(),
                enrolledDate,
                updatedDate,
                exposureStore.hasExposure(enrollment.getId()),
                enrollment.getId(),
                enrollment.getCohortId(),
                overrideApplied,
                getUserId(),
                getAnonymousId()
        );
    }

    /**
     * Creates test infos for the enrolled experiments.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos()
    {
        final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        final StateEntry stateEntry = this.stateManager.getCurrentEntry();

        if (stateEntry == null)
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final StoredMetadata base = stateEntry.getMetadata();

        if (!(base instanceof Metadata))
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final Metadata metadata = (Metadata) base;

        // Keyed by experiment name, so enrolled ids that share a name keep only the last one
        // written.
        for (final Long experimentId : getEnrolledIds())
        {
            final Enrollment enrollment = metadata.getEnrollment(experimentId.longValue());

            if (enrollment == null)
            {
                Logger.warn(LOG_TAG, strings[54] + experimentId + strings[55]);
                if(!BaseEvent.debugMode)
                {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = createTestInfo(enrollment);
            testInfos.put(enrollment.getExperimentName(), testInfo);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }

        return Collections.unmodifiableMap(testInfos);
    }

    /**
     * Get the current test enrollments as a map of Test ID -> {@code Map<String, Object>} of
     * enrollment details
     */
    public synchronized Map<Long, Map<String,Object>> getEnrollmentMap()
    {
        final Map<Long,Map<String,Object>> enrollmentMap = new HashMap<Long, Map<String, Object>>();
        final StateEntry state = stateManager.getCurrentEntry();
        if (state == null)
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        final StoredMetadata base = state.getMetadata();
        if (!(base instanceof Metadata))
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        for (Enrollment enrollment : ((Metadata) base).getEnrollments())
        {
            // the metadata holds every variant; the user's enrollments are the enrolled ids
            if (!getEnrolledIds().contains(enrollment.getId()))
            {
                continue;
            }
            final Map<String,Object> variantMap = new HashMap<String, Object>();
            variantMap.put(strings[65], enrollment.getExperimentId());
            variantMap.put(strings[64], enrollment.getVariantName());
            variantMap.put(strings[63], enrollment.getTestId());
            variantMap.put(strings[66], enrollment.getExperimentName());
            // Keyed by experiment id; each value is an unmodifiable four-entry map, and a later
            // enrollment with the same experiment id replaces an earlier one.
            enrollmentMap.put(enrollment.getExperimentId(), Collections.unmodifiableMap(variantMap));

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
        return Collections.unmodifiableMap(enrollmentMap);
    }

    public synchronized void setUserId(final String userId) {
        // Only a real change, compared null-safely, does anything; setting the same id again is a
        // no-op.
        if (!MiscUtils.equalsNullSafe(this.userId, userId)) {
            // Order matters: listeners hear about leaving tests while the old snapshot is current,
            // then the id changes in the hub and StateManager, the five listed attribute scopes
            // are removed, which reloads once metadata exists, and finally the new snapshot is
            // diffed against null.
            notifyUnenrolledOnUserIdChange(this.stateManager.getSnapshot());

            this.userId = userId;
            this.eventHub.setUserId(userId);
            this.stateManager.setUserId(userId);

            removeAttributes(
                    Arrays.asList(new AttributeScope[]{AttributeScope.DEFAULT,
                            AttributeScope.PRIMARY,
                            AttributeScope.SECONDARY,
                            AttributeScope.SEGMENT,
                            AttributeScope.PROFILE}));

            notifyEnrollmentChanges((Snapshot) null, this.stateManager.getSnapshot());
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getAnonymousId() {
        return this.anonymousId;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        this.experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener)
    {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        this.enrollmentListener = listener;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.processedListeners.add(listener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.processedListeners.remove(listener);
    }

    /**
     * Thread safe method to get the list of enrolled ids.
     */
    final synchronized Set<Long> getEnrolledIds()
    {
        return stateManager.getEnrolledIds();
    }

    public synchronized SyncHub getSyncHub() {
        return this.syncHub;
    }

    public synchronized Snapshot getCurrentState() {
        return stateManager.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(syncedAttributes.getAllAttributes());
    }

    public synchronized Map<String, Object> getOverrides() {
        return syncedAttributes.getSecondaryAttributes();
    }

    public synchronized Map<String, Object> getAttributesByType(Filter type) {
        return syncedAttributes.getAttributesFor(type);
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeScope scope) {
        return syncedAttributes.getAttributesOf(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(sessionTracker.getSession());
    }

    public synchronized Map<String, Set<String>> getFeatures() {
        return Collections.unmodifiableMap(configManager.getGroups());
    }

    public synchronized List<Map<String, Object>> getExperimentHistory() {
        return Collections.unmodifiableList(eventLog.getEntries());
    }

    public static Map<String, Object> getAttributesFor(
            final SyncedAttributes storage,
            final AttributeScope scope) {
        return storage.getAttributesOf(scope);
    }

    /**
     * Set in the static block after the string table, before any instance exists, so the
     * constructor's logging can use it.
     */
    static final String LOG_TAG;

    /**
     * Filled once by the static initializer below with 72 entries; log messages, reflection names
     * and map keys throughout the class are taken from it by index.
     */
    private static final String[] strings;
    static {
        // XOR-masked string table
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // One slot per encoded entry; the loop bound comes from encoded, so both arrays must keep
        // the same length.
        String[] decoded = new String[72];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] array = encoded[index].toCharArray();
            for (int position = 0; position < array.length; position++)
            {
                int key;
                // The key cycles through five fixed values by position modulo 5, so position 5
                // reuses position 0's key; XOR with the same key twice returns the input.
                switch (position % 5) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 86;
                        break;
                }
                array[position] = (char) (array[position] ^ key);
            }
            // intern() makes each result share one instance with any equal string.
            decoded[index] = new String(array).intern();
        }
        strings = decoded;
        LOG_TAG = ExperimentManager.class.getSimpleName();
    }
}
