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

/**
 * Used internally to manage experiments, event tracking and the user id.
 */
public class ExperimentManager implements Lifecycle
{
    private final SyncHub a;
    /**
     * Application context
     */
    private final Context d;

    private ScopedTaskRunner D;

    private final Settings p;

    private Apptimize.OnExperimentRunListener A;
    private Apptimize.OnTestRunListener B;

    private Bridge z;

    List<Callback> experimentListeners = new CopyOnWriteArrayList<Callback>();
    private List<Apptimize.OnExperimentsProcessedListener> v = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<ManagerListener> q = new CopyOnWriteArrayList<ManagerListener>();

    /**
     * Notified when a test enrollment changes
     */
    private Apptimize.OnTestEnrollmentChangedListener w;

    /**
     * Used for tracking events that are recorded
     */
    final EventHub k;
    private final SyncedEventLog e;
    private final SyncedAttributes f;
    private final SessionTracker H;
    private final ConfigManager t;

    /**
     * Used for tracking experiment state information like experiment choices
     */
    private final StateHolder j;

    /**
     * Used for tracking test participation locally
     */
    private final ExposureStore E;

    private final StateManager l;

    // Flag to indicate if this experiment manager is shutdown.
    volatile boolean b = false;

    private final ResultsStore h;

    /**
     * Ids of experiments whose participation was already recorded
     */
    private final Set<Long> m = new HashSet<Long>();

    /**
     * Used for setting new experiment choices, and clearing old experiment choices
     */
    private final Set<Long> G;

    final ResultsUploader s;
    private Method r = null;
    private Method n = null;
    private String F;
    private final String g;
    private final boolean x;
    private StatsRecorder u;
    private int o = 0;

    final boolean C;

    private final SerialExecutor i;

    public ExperimentManager(
            final StateHolder experimentStore,
            final EventHub eventStore,
            final SyncedEventLog userStore,
            final ResultsStore metricsStore,
            final SyncedAttributes attributeStore,
            final SessionTracker sessionTracker,
            final ConfigManager featureStore,
            final ExposureStore enrollmentStore,
            final Apptimize.OnExperimentRunListener experimentRunListener,
            final Apptimize.OnTestRunListener testRunListener,
            final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final SyncHub config,
            String appKey,
            String sdkKey,
            String userId,
            Map<String, Object> attributes,
            Map<String, Object> flags,
            DataSource snapshotSource,
            DataSource experimentList,
            EventListener eventListener,
            ResultsUploader eventQueue,
            Context context,
            ScopedTaskRunner settings,
            StatsRecorder analyticsSink,
            boolean hasEnrollmentRules,
            boolean isOffline)
    {
        this.i = new SerialExecutor(ThreadPools.executor);
        this.p = settings.getConfig();

        this.j = experimentStore;
        this.k = eventStore;
        this.e = userStore;
        this.h = metricsStore;
        this.f = attributeStore;
        this.H = sessionTracker;
        this.t = featureStore;
        this.E = enrollmentStore;
        this.a = config;
        this.g = sdkKey;
        this.F = userId;
        this.s = eventQueue;
        this.d = context;
        this.D = settings;
        this.A = experimentRunListener;
        if(processedListeners != null)
            this.v.addAll(processedListeners);
        this.B = testRunListener;
        this.w = enrollmentListener;
        this.C = hasEnrollmentRules;
        this.u = analyticsSink;
        this.x = isOffline;

        f();

        try {
            this.z = new ObjectProxyBuilder(this)
                    .addMethod(I[27], ExperimentManager.class.getDeclaredMethod("updatePreviewCount", Integer.class))
                    .bind(settings.getResolver());
        } catch (NoSuchMethodException e) {
            Logger.error(LOG_TAG, I[29], e);
        }

        featureStore.setListener(new IdListChangeListener(this));

        List holders = new ArrayList();
        holders.add(new StatsEventListener(analyticsSink));
        holders.add(featureStore.getState());
        holders.add(eventListener);

        this.l = new StateManager(
                experimentStore,
                snapshotSource,
                experimentList,
                holders,
                this,
                analyticsSink,
                sessionTracker,
                sdkKey,
                userId,
                appKey,
                settings,
                featureStore.openSession());

        eventQueue.setManager(this);

        this.l.addListener(new ManagerConfigListener(this));

        StateEntry saved = experimentStore.current();
        if (saved != null)
        {
            G = new HashSet<Long>(saved.getIds());
            Logger.info(LOG_TAG, I[28] + G.toString());

            if(BaseEvent.debugMode)
            {
                BaseTask.toggled = !BaseTask.toggled;
            }
        } else {
            G = new HashSet<Long>();
        }

        a(attributes, flags);
    }

    /**
     * Notifies the enrollment listener that the tests of the given snapshot were left because the user id changed.
     */
    void a(Snapshot snapshot)
    {
        if (snapshot == null)
        {
            return;
        }

        for (Enrollment enrollment : snapshot.getEnrollments(snapshot.getStateKeys()))
        {
            a(enrollment, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    void a(Snapshot previous, Snapshot current)
    {
        Snapshot.diff(previous, current, new EnrollmentDiffCallback(this));
    }

    /**
     * Reloads the experiment state with the given attribute maps
     */
    synchronized void a(
            Map<String, Object> attributes,
            Map<String, Object> flags)
    {
        this.a(attributes, flags, new LoadDoneTask());
    }

    /**
     * Reloads the experiment state with the given attribute maps
     * @param task Passed on to the load callback
     */
    private synchronized void a(
            Map<String, Object> attributes,
            Map<String, Object> flags,
            BaseTask task)
    {
        boolean attributesChanged = f.trackEvent(AttributeKey.DEFAULT, attributes) | f.trackEvent(AttributeKey.FLAGS, flags);

        final ResultsSnapshot metadata = h.getMetadata();
        final EvalContext evalContext = a();

        l.loadState(metadata, G, evalContext, new StateLoadedTask(this, attributesChanged, metadata, task));
    }

    /**
     * @param flush - also store tracking records of the enrolled experiments
     */
    synchronized void b(boolean flush, ResultsSnapshot metadata)
    {
        Logger.debug(LOG_TAG, I[22]);

        final Snapshot prevSnapshot = getCurrentState();

        if(prevSnapshot != null)
        {
            E.update(prevSnapshot);
        }

        if(flush)
        {
            List<TrackingRecord> updatedData = new LinkedList<TrackingRecord>();
            for (Long enrolledId : o())
            {
                updatedData.add(a(enrolledId.longValue()));

                if(BaseEvent.debugMode)
                {
                    break;
                }
            }
            k.trackEnrollments(o(), updatedData);
        }

        if(metadata.getVersion() > h.getUploadedVersion() || k.hasEvents())
        {
            s.schedule();
        }
    }

    /**
     * Records an event.
     * @param event The event to record
     * @param event_id The event id
     * @param type The event type
     */
    synchronized void recordEventNow(final Metadata event,
                        final String event_id,
                        final String type,
                        final boolean trackExperiments)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.trackEventInternal(
                event, event_id, type, trackExperiments,
                h.getMetadata(), G, a());
    }

    /**
     * Records an event on the executor.
     * @param tracker The event to record
     * @param event_id The event id
     * @param type The event type
     */
    void recordEvent(
            final Metadata tracker, final String event_id, final String type, final boolean trackExperiments)
    {
        i.execute(new ReloadMetaDataTask(this, tracker, event_id, type, trackExperiments));
    }

    public synchronized void a(final Metadata event, final String event_id, final String type)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.trackEvent(
                event, event_id, type,
                h.getMetadata(), G, a());
    }

    public synchronized void addEvent(Metadata evt)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.reportChange(evt);
    }

    public synchronized void flush()
    {
        if(b)
        {
            return;
        }

        l.discardPending();
    }

    synchronized void a(boolean clear_events, ResultsSnapshot metadata)
    {
        m.clear();

        List<TrackingRecord> updatedData = new LinkedList<TrackingRecord>();
        for (Long enrolledId : o())
        {
            updatedData.add(a(enrolledId.longValue()));

            if(BaseEvent.debugMode)
            {
                break;
            }
        }

        if (clear_events)
            k.trackMetadata(-1, o(), updatedData);
        if (!clear_events || BaseEvent.debugMode)
            k.trackMetadata(getCurrentEntry().getEvent().getRevision(), o(), updatedData);

        E.update(getCurrentState());

        h.update(metadata.getVariantsById(), metadata.getEntries());

        Map ourAttributes;
        try
        {
            ourAttributes = a.getDeviceAttributes();
        }
        catch (RuntimeException e)
        {
            Logger.error(LOG_TAG, I[26], e);
            ourAttributes = new HashMap<String, Object>();
        }

        if(f.trackEvent(AttributeKey.SDK, ourAttributes))
        {
            k.trackEnrollments(o(), updatedData);
        }
        s.upload();
        q();
        w();
    }

    final synchronized void q()
    {
        ThreadPools.executor.submit(new NotifyExperimentListenersTask(this));
    }

    final void w()
    {
        // Copy list under lock.
        final LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this)
        {
            listeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(v);
        }

        AppEnvironment.postOnMainThread(new NotifyExperimentsProcessedTask(this, listeners));
    }

    void a(
            Enrollment enrollment,
            Apptimize.UnenrollmentReason reason)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this)
        {
            listener = w;
        }

        if (listener != null)
        {
            final ApptimizeTestInfo testInfo = b(enrollment);
            AppEnvironment.postOnMainThread(new UnenrollmentNotifyTask(listener, testInfo, reason));
        }
    }

    void a(final Enrollment enrollment)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this)
        {
            listener = w;
        }

        if (listener != null)
        {
            final ApptimizeTestInfo testInfo = b(enrollment);
            AppEnvironment.postOnMainThread(new EnrollmentNotifyTask(this, listener, testInfo));
        }
    }

    final synchronized EvalContext a()
    {
        int currentBaseId = getCurrentEntry() == null ? 0 : getCurrentEntry().getEvent().getRevision();
        return new EvalContext(a,
                getAttributes(),
                getOverrides(),
                getFlags(),
                getExperimentHistory(),
                getFeatures(),
                u.getKind(),
                currentBaseId);
    }

    /**
     * Pins the given experiment id and reloads the experiment state
     * @param experimentId The experiment to pin
     */
    public void addEnrollment(final Long experimentId)
    {
        if (b)
            return;

        G.add(experimentId);

        a(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap());

        t();
    }

    /**
     * Removes the given id from the pinned ids and reloads the experiment state
     */
    public void removeEnrollment(Long id){

        if (b)
            return;

        G.remove(id);
        a(Collections.<String, Object>emptyMap(),
                                Collections.<String, Object>emptyMap());
        t();
    }

    /**
     * Clears the pinned ids and reloads the experiment state
     */
    public void clearEnrollments(){

        if (b)
            return;

        G.clear();
        a(Collections.<String, Object>emptyMap(),
                                Collections.<String, Object>emptyMap());
        t();
    }


    public synchronized void addExperimentListener(Callback callback)
    {
        experimentListeners.add(callback);
    }

    public synchronized void attachSource(ManagerListener testListener)
    {
        q.add(testListener);
    }

    /**
     * Stores the current experiment state together with the pinned ids
     */
    public synchronized void t()
    {
        if (b)
            return;

        StateEntry cfg = j.current();

        if (cfg == null)
        {
            Logger.warn(LOG_TAG, I[56]);
            return;
        }

        StateEntry pinned_cfg = cfg.withIds(G);
        j.set(pinned_cfg);
    }

    public synchronized void h()
    {
        if (b)
            return;
        StateEntry cfg = j.current();
        if (cfg == null)
        {
            Logger.warn(LOG_TAG, I[71]);
            return;
        }
        StateEntry pinned_cfg = cfg.withIds(p.getPinnedIds());
        j.set(pinned_cfg);
    }

    /**
     * @return the id of the stored experiment state, or null if there is none
     */
    public synchronized Long r()
    {
        StateEntry cfg = j.current();
        if (cfg != null)
        {
            return cfg.getVersion();
        }
        return null;
    }

    void updatePreviewCount(Integer delta)
    {
        Logger.trace(LOG_TAG, I[23] + delta);
        if (!D.getResolver().isEnabled())
        {
            z.invoke(I[24], getChecksum(), delta);

            if(!BaseEvent.debugMode)
            {
                return;
            }
        }

        o += delta.intValue();
        Logger.trace(LOG_TAG, I[25] + o);
        if(o == 0)
        {
            synchronized (this)
            {
                l.onRetry();
            }
        }
    }

    // The state kept in step across processes is the preview counter; it is not stored.
    @Override
    public synchronized long getChecksum()
    {
        return o;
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
        z.sendChecksum(getChecksum());
    }

    public void a(PreviewCountSource source)
    {
        source.addListener(new PreviewCountListener(this));
    }

    public void update(List<AttributeMap> events) {
        if(b)
            return;

        k.addEntries(events);
    }

    public void removeEvents(List<AttributeMap> events) {
        if(b)
            return;

        k.removeEntries(events);
    }

    /**
     * Return the experiment which belongs to experiment_name, or null if there is none
     * @param experiment_name
     */
    public Experiment getVariant(String experiment_name)
    {
        if(b)
            return null;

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

                experiment_id = (Long) snapshot.getExperimentIds().get(experiment_name);

                Experiment enrolled = (Experiment) snapshot.getEnrolled().get(experiment_name);
                if (enrolled != null)
                {
                    return enrolled;
                }

                Experiment fallback = (Experiment) snapshot.getDefaults().get(experiment_name);
                if (fallback != null)
                {
                    if(fallback instanceof ValueExperiment)
                    {
                        Logger.verbose(LOG_TAG, I[49] + StringUtil.formatKey(experiment_name) + I[48]);
                    }
                    if(!(fallback instanceof ValueExperiment) || BaseEvent.debugMode)
                    {
                        Logger.verbose(LOG_TAG, I[50] + StringUtil.formatKey(experiment_name) + I[51]);
                    }
                }
                return fallback;
            }
        }
        finally
        {
            if (experiment_id != null)
            {
                b(experiment_id.longValue());
            }
        }
    }

    private void b(final long experiment_id) {
        for (final ManagerListener testListener : q) {
            testListener.onExperimentUsed(experiment_id);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    private void a(final String eventType, final AttributeScope scope, final Map<String, Object> details)
    {
        for (final ManagerListener testListener : q)
        {
            testListener.onEventTracked(eventType, scope, details);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
    }

    private void a(Long experiment_id, boolean applied)
    {
        Enrollment enrollment;

        final Apptimize.OnExperimentRunListener experimentRunListener;
        final Apptimize.OnTestRunListener testRunListener;
        final Snapshot snapshot;

        synchronized (this)
        {
            snapshot = getCurrentState();

            if (snapshot == null)
            {
                return;
            }

            experimentRunListener = this.A;
            testRunListener = this.B;

            StoredMetadata base = snapshot.getEntry().getEvent();
            if (base instanceof Metadata)
            {
                enrollment = ((Metadata) base).getEnrollment(experiment_id.longValue());

                if (applied) {
                    c(enrollment);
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

        Diagnostics.record(I[68] + applied
                + I[67]
                + (experimentRunListener != null ? I[70] : I[69])
                + " " + enrollment.getExperimentId() + "" + enrollment.getExperimentName() + "" + enrollment.getVariantName());

        if (experimentRunListener != null)
        {
            AppEnvironment.postOnMainThread(new ExperimentRunNotifier(
                    this, experimentRunListener, enrollment, applied));
        }

        if (testRunListener != null)
        {
            final ApptimizeTestInfo testInfo = b(enrollment);
            AppEnvironment.postOnMainThread(new TestRunNotifyTask(this, testRunListener, testInfo, applied));
        }
    }

    /**
     * Records participation in the experiment with the given name.
     * @param experiment
     */
    public synchronized void enrollByName(String experiment)
    {
        if (b)
        {
            return;
        }

        Snapshot snapshot = getCurrentState();
        if (snapshot == null)
        {
            return;
        }

        Long experimentId = (Long) snapshot.getExperimentIds().get(experiment);
        if (experimentId == null)
        {
            return;
        }

        Enrollment options = e(experimentId.longValue());
        if (options == null)
        {
            return;
        }

        if (snapshot.getEnrolled().containsKey(experiment))
        {
            int currentVariantId = options.getCohortId();
            boolean applied = E.recordExposure(experimentId.longValue(), currentVariantId);

            a(experimentId, applied);

            boolean isNewlyParticipate = m.add(experimentId);

            if (isNewlyParticipate)
            {
                if (Diagnostics.diagnosticsVersion != null)
                {
                    Diagnostics.record(I[44] + experimentId +
                            "" + options.getExperimentName() + "" +
                            options.getVariantName());
                }

                h.recordParticipation(experimentId.longValue());

                k.trackParticipation(a(experimentId.longValue()));

                d(experimentId.longValue());

                this.s.upload();
            }
        }
    }

    /**
     * find an enrollment object based on an experiment id, falling back to the current snapshot's state
     */
    private Enrollment e(long experimentId) {
        StateEntry snapshotEntry = this.l.getCurrentEvent();
        if (snapshotEntry == null) {
            snapshotEntry = getCurrentState().getEntry();
            if (snapshotEntry == null) {
                return null;
            }
        }

        final StoredMetadata base = snapshotEntry.getEvent();
        if (!(base instanceof Metadata)) {
            return null;
        }

        final Enrollment enrollment = ((Metadata) base).getEnrollment(experimentId);
        return enrollment;
    }

    /**
     * Create a tracking record object for the experiment with the supplied id
     */
    private TrackingRecord a(long experimentId) {
        Enrollment enrollment = e(experimentId);
        return enrollment == null ? new TrackingRecord(experimentId, -1L, -1L)
                : new TrackingRecord(enrollment.getExperimentId(), enrollment.getId(), enrollment.getCohortId());
    }

    /**
     * Stores the enrolled variant for the supplied experiment if it is not stored yet.
     */
    private void d(long id) {
        Enrollment experiment = e(id);
        if (experiment == null) {
            return;
        }

        if (experiment.getCohortId() != -1) {
            String experimentString = "" + id +
                    "" + experiment.getId();
            String experimentIdKey = "" + experiment.getTestId() +
                    "" + experiment.getId();
            if (f.getRuleValue(AttributeKey.INTERNAL,
                    experimentString) == null || f.getRuleValue(AttributeKey.INTERNAL,
                    experimentIdKey) == null) {
                Logger.debug(LOG_TAG, I[33] + experimentString +
                        I[32] + experimentIdKey + I[31] +
                        String.valueOf(experiment.getCohortId()));
                setAttribute(AttributeKey.INTERNAL, experimentString,
                        new Integer(experiment.getCohortId()));
                setAttribute(AttributeKey.INTERNAL, experimentIdKey,
                        new Integer(experiment.getCohortId()));
                if (BaseEvent.debugMode) {
                    Logger.debug(LOG_TAG, I[30]);
                }
            } else {
                Logger.debug(LOG_TAG, I[30]);
            }
        }
    }

    /**
     * Records participation in the experiment with the given id.
     * @param id The experiment id
     */
    public void recordLong(long id)
    {
        if(b)
        {
            DebugLogger.logMessageWithStack(I[58] + id);
            return;
        }

        DebugLogger.logMessageWithStack(I[60] + id);

        synchronized (this)
        {
            boolean isNewlyParticipated = m.add(id);
            if (!isNewlyParticipated)
            {
                DebugLogger.logKeyValue(I[57], Long.valueOf(id));

                if (o().contains(id))
                {
                    DebugLogger.logKeyValue(I[61], Long.valueOf(id));
                    a(Long.valueOf(id), false);
                }

                return;
            }
        }

        try
        {
            synchronized (this)
            {
                h.recordParticipation(id);

                if (o().contains(id))
                {
                    DebugLogger.logKeyValue(I[59], Long.valueOf(id));

                    TrackingRecord tracking =  a(id);
                    k.trackParticipation(tracking);

                    boolean applied = false;

                    Enrollment enrollment = e(id);
                    if (enrollment != null) {
                        applied = E.recordExposure(id, enrollment.getCohortId());
                    }

                    a(Long.valueOf(id), applied);
                    d(id);
                }

                s.upload();
            }
        }
        finally
        {
            b(id);
        }
    }

    /**
     * Track a value for the given event
     * @param event_name
     * @param value
     */
    public void trackValue(String event_name, double value)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.addValue(event_name, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(I[52], value);

            k.trackEvent(event_name, AttributeScope.DEFAULT, details);
            a(event_name, AttributeScope.DEFAULT, details);

            this.s.upload();

        }
    }

    /**
     * Track that an event happened one time
     * @param event_name
     */
    public void track(final String event_name)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.addValue(event_name, 1.0);

            final HashMap<String,Object> details = new HashMap<String, Object>();
            k.trackEvent(event_name, AttributeScope.DEFAULT, details);
            a(event_name, AttributeScope.DEFAULT, details);

            this.s.upload();

        }
    }

    public void trackEvent(final String event_name, final AttributeScope scope, final Map<String, Object> details)
    {
        if (b)
            return;

        if (Diagnostics.diagnosticsVersion != null)
        {
            Diagnostics.record(I[43] + scope + I[40] +
                    (event_name == null ? I[41] : event_name) + "");
        }

        if (event_name == null)
        {
            throw new NullPointerException(I[42]);
        }

        a(event_name, scope, details);

        synchronized(this)
        {
            if (scope != AttributeScope.DIAGNOSTIC && scope != AttributeScope.SYSTEM)
            {
                h.addValue(scope.getV3Prefix() + b(event_name, scope, details), 1.0);
            }

            k.trackEvent(event_name, scope, details);

            this.s.upload();

        }
    }

    private static String b(String event_name, AttributeScope scope, Map<String, Object> details)
    {
        String name = "";

        if (scope == AttributeScope.VIEW || scope == AttributeScope.INTERACTION)
        {
            if(details.containsKey(I[7]))
                name += details.get(I[10]);

            boolean checkSecond = true;
            if(I[16].equals(details.get(I[20])))
            {
                checkSecond = false;
                if(details.containsKey(I[8]))
                {
                    if(name.length() > 0) name += I[14];
                    name += details.get(I[18]);
                    checkSecond = BaseEvent.debugMode;
                }
            }
            if(checkSecond && I[11].equals(details.get(I[17])) &&
                    details.containsKey(I[21]))
            {
                if(name.length() > 0) name += I[13];
                name += details.get(I[12]);
            }

            if(details.containsKey(I[15]))
            {
                if(name.length() > 0)
                {
                    name += I[9] + details.get(I[6]) + "";
                    if(!BaseEvent.debugMode)
                    {
                        return name;
                    }
                }
                name += details.get(I[19]);
            }
        } else {
            name = event_name;
        }

        return name;
    }

    public void trackWithProperties(final String event_name, final Map<String, Object> details)
    {
        if (b)
            return;
        synchronized (this)
        {
            k.trackWithProperties(event_name, details);

            this.s.upload();

        }
    }

    /**
     * Increment the given counter by one
     * @param counter
     */
    public void recordString(String counter)
    {
        if (b)
            return;

        final HashMap<String,Object> details = new HashMap<String, Object>();
        a(counter, AttributeScope.DEFAULT, details);

        synchronized (this)
        {
            h.addValue(counter, 1.0);
            k.trackEvent(counter, AttributeScope.DEFAULT, details);

            this.s.upload();

        }
    }

    /**
     * Record a value for the given field
     * @param field The name of the value
     * @param value The value
     */
    public void recordValue(String field, double value)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.setValue(field, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(I[53], value);

            k.trackEvent(field, AttributeScope.DEFAULT, details);
            a(field, AttributeScope.DEFAULT, details);

            this.s.upload();
        }
    }

    /**
     * Synchronously upload the saved events
     */
    public void i()
    {
        if (b)
            return;

        /*
         * Copy everything we need under the synchronized block.
         */
        final ResultsSnapshot metadata;
        final Map flags;
        final Map attributes;
        final long experimentHistory;
        final List events;
        final StateEntry packageCopy;
        final List summaries;

        synchronized (this)
        {
            packageCopy = l.getCurrentEvent();
            if (packageCopy == null)
            {
                Logger.notice(LOG_TAG, I[45]);
                return;
            }
            metadata = h.getMetadata();
            attributes = f.getPrimaryRules();
            flags = f.getAllRules();
            experimentHistory = h.getUploadedVersion();
            events = k.getRecords();
            summaries = packageCopy.getEvent().getSummaries();

            if(summaries == null || summaries.size() == 0)
            {
                Logger.notice(LOG_TAG, I[46]);
                return;
            }
        }
        HttpURLConnection conn = this.s.upload(summaries, packageCopy, metadata, attributes, flags, experimentHistory, events, getCurrentState());
        if (conn != null)
        {
            h.markUploaded(metadata);
            k.onUploaded(events, conn);
        }

    }

    /**
     * Marks this instance as shut down and shuts down its stores and queue
     */
    public synchronized void l()
    {
        b = true;
        k.stop();
        h.stop();
        s.stop();
    }

    /**
     * return the list of experiments held in the current snapshot, or an empty list if there is none
     */
    public synchronized List<UpdateList> p()
    {
        if (b)
        {
            return new ArrayList<UpdateList>();
        }

        Snapshot snapshot = l.getSnapshot();
        if (snapshot == null)
        {
            return new ArrayList<UpdateList>();
        }

        return snapshot.getUpdates();
    }

    /**
     * @return The current experiment configuration.
     */
    public synchronized StateEntry getCurrentEntry()
    {
        return l.getCurrentEvent();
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
        setAttributes(AttributeKey.DEFAULT, attributes);
    }

    /**
     * Update a user record value with the corresponding <code>key</code> in the given scope.
     *
     * @param key            Key of the target user record
     * @param value          Value to save
     * @param scope             Scope in which this value is kept
     */
    public synchronized void setAttribute(AttributeKey scope, String key, Object value) {
        setAttributes(scope, new SingleEntryMap(this, key, value));
    }

    /**
     * Update a set of user record values
     * @param scope             Scope in which this value is kept
     * @param attributes        Key-value pairs that we are adding or editing
     */
    public synchronized void setAttributes(AttributeKey scope,
                               Map<String, Object> attributes) {
        if(b)
        {
            return;
        }

        boolean changed = f.trackEvent(scope, attributes);

        if (changed && scope != AttributeKey.INTERNAL) {
            this.d(I[62]);
        }
    }

    public synchronized void applyAttribute(AttributeKey attribute) {
        c(Arrays.asList(attribute));
    }

    public synchronized void c(List<AttributeKey> listOfScopes) {
        if (b)
        {
            return;
        }

        for (AttributeKey scope:listOfScopes)
        {
            f.removeRules(scope);

            if(BaseEvent.debugMode)
            {
                break;
            }
        }

        d(I[47]);
    }

    private synchronized void d(String label)
    {
        final StateEntry snapshotEntry = l.getCurrentEvent();
        if ((snapshotEntry != null) &&
                (snapshotEntry.getEvent() instanceof Metadata)) {
            this.a(Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap(),
                    new AttributeReloadTask(label));
        }
    }

    private synchronized void f()
    {
        try {
            final Class<?> hookClass = Class.forName(I[5]);
            r = hookClass.getDeclaredMethod(I[2], new Class[]{
                    String.class, Map.class});
            n = hookClass.getDeclaredMethod(I[3], new Class[] {
                    String.class, String[].class});
            Logger.info(LOG_TAG, I[0]);
        } catch (final ClassNotFoundException cnfe) {
            Logger.info(LOG_TAG, I[4]);
        } catch (final NoSuchMethodException nsme) {
            Logger.warn(LOG_TAG, I[1]);
        }
    }

    public synchronized void c(final Enrollment enrollment)
    {
        if (r == null || n == null || !x) {
            return;
        }

        try {
            String source = I[34];
            String testName = enrollment.getExperimentName();
            String variantName = enrollment.getVariantName();

            Map<String, String> params = new HashMap<String, String>();
            params.put(I[38], enrollment.getExperimentName());
            params.put(I[36],
                    enrollment.getVariantName());
            params.put(I[37],
                    testName + "" + variantName);
            r.invoke(null, source, params);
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
            n.invoke(
                    null,
                    source,
                    result.toArray(new String[result
                            .size()]));
        } catch (final IllegalAccessException iae) {
            Logger.warn(LOG_TAG, I[35]);
        } catch (final InvocationTargetException e) {
            Logger.warn(LOG_TAG, I[39]);
        }
    }

    private ApptimizeTestInfo b(final Enrollment enrollment)
    {
        final Long experimentId = enrollment.getId();
        final Date enrolledDate = enrollment.getEnrolledTime() != null ? new Date(enrollment.getEnrolledTime().longValue()) : null;
        final Map enrollmentMap = E.getExposures();
        final Date updatedDate = enrollmentMap.containsKey(enrollment.getId()) ?
                new Date(((Long) enrollmentMap.get(enrollment.getId())).longValue()) : null;

        final String overrideKey = "" + experimentId + "" + enrollment.getId();
        Integer overrideApplied = (Integer) f.getRuleValue(AttributeKey.INTERNAL, overrideKey);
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
                E.hasExposure(enrollment.getId()),
                enrollment.getId(),
                enrollment.getCohortId(),
                overrideApplied,
                getUserId(),
                getSdkKey()
        );
    }

    /**
     * Creates test infos for the enrolled experiments.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos()
    {
        final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        final StateEntry stateEntry = this.l.getCurrentEvent();

        if (stateEntry == null)
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final StoredMetadata base = stateEntry.getEvent();

        if (!(base instanceof Metadata))
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final Metadata event = (Metadata) base;

        for (final Long experimentId : o())
        {
            final Enrollment enrollment = event.getEnrollment(experimentId.longValue());

            if (enrollment == null)
            {
                Logger.warn(LOG_TAG, I[54] + experimentId + I[55]);
                if(!BaseEvent.debugMode)
                {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = b(enrollment);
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
        final StateEntry state = l.getCurrentEvent();
        if (state == null)
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        final StoredMetadata base = state.getEvent();
        if (base instanceof Metadata == false)
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        for (Enrollment enrollment : ((Metadata) base).getEnrollments())
        {
            // the metadata holds every variant; the user's enrollments are the enrolled ids
            if (!o().contains(enrollment.getId()))
            {
                continue;
            }
            final Map<String,Object> variantMap = new HashMap<String, Object>();
            variantMap.put(I[65], enrollment.getExperimentId());
            variantMap.put(I[64], enrollment.getVariantName());
            variantMap.put(I[63], enrollment.getTestId());
            variantMap.put(I[66], enrollment.getExperimentName());
            enrollmentMap.put(enrollment.getExperimentId(), Collections.unmodifiableMap(variantMap));

            if(BaseEvent.debugMode)
            {
                break;
            }
        }
        return Collections.unmodifiableMap(enrollmentMap);
    }

    public synchronized void setUserId(final String userId) {
        if (!MiscUtils.equalsNullSafe(this.F, userId)) {
            a(this.l.getSnapshot());

            this.F = userId;
            this.k.setUserId(userId);
            this.l.setUserId(userId);

            c(
                    Arrays.asList(new AttributeKey[]{AttributeKey.DEFAULT,
                            AttributeKey.PRIMARY,
                            AttributeKey.SECONDARY,
                            AttributeKey.SEGMENT,
                            AttributeKey.PROFILE}));

            a((Snapshot) null, this.l.getSnapshot());
        }
    }

    public String getUserId() {
        return this.F;
    }

    public String getSdkKey() {
        return this.g;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        this.A = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener)
    {
        this.B = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        this.w = listener;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.v.add(listener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.v.remove(listener);
    }

    /**
     * Thread safe method to get the list of enrolled ids.
     */
    final synchronized Set<Long> o()
    {
        return l.getKeys();
    }

    public synchronized SyncHub getConfigSnapshot() {
        return this.a;
    }

    public synchronized Snapshot getCurrentState() {
        return l.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(f.getAllRules());
    }

    public synchronized Map<String, Object> getOverrides() {
        return f.getSecondaryRules();
    }

    public synchronized Map<String, Object> getAttributesByType(Filter type) {
        return f.getRulesFor(type);
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeKey scope) {
        return f.getRulesOfType(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(H.getSession());
    }

    public synchronized Map<String, Set<String>> getFeatures() {
        return Collections.unmodifiableMap(t.getGroups());
    }

    public synchronized List<Map<String, Object>> getExperimentHistory() {
        return Collections.unmodifiableList(e.getEntries());
    }

    public static Map<String, Object> a(
            final SyncedAttributes storage,
            final AttributeKey property) {
        return storage.getRulesOfType(property);
    }

    static final String LOG_TAG;

    private static final String[] I;
    static {
        // XOR-obfuscated string table
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[72];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] array = encoded[index].toCharArray();
            for (int position = 0; position < array.length; position++)
            {
                int key;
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
            strings[index] = new String(array).intern();
        }
        I = strings;
        LOG_TAG = ExperimentManager.class.getSimpleName();
    }
}
