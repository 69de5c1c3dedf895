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
public class fe
{
    private final tb a;
    /**
     * Application context
     */
    private final Context d;

    private hu D;

    private final fu p;

    private Apptimize.OnExperimentRunListener A;
    private Apptimize.OnTestRunListener B;

    private ir z;

    List<ox> y = new CopyOnWriteArrayList<ox>();
    private List<Apptimize.OnExperimentsProcessedListener> v = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<t_> q = new CopyOnWriteArrayList<t_>();

    /**
     * Notified when a test enrollment changes
     */
    private Apptimize.OnTestEnrollmentChangedListener w;

    /**
     * Used for tracking events that are recorded
     */
    final i6 k;
    private final uc e;
    private final v1 f;
    private final qa H;
    private final fj t;

    /**
     * Used for tracking experiment state information like experiment choices
     */
    private final uz j;

    /**
     * Used for tracking test participation locally
     */
    private final q9 E;

    private final jg l;

    // Flag to indicate if this experiment manager is shutdown.
    volatile boolean b = false;

    private final hv h;

    /**
     * Ids of experiments whose participation was already recorded
     */
    private final Set<Long> m = new HashSet<Long>();

    /**
     * Used for setting new experiment choices, and clearing old experiment choices
     */
    private final Set<Long> G;

    final id s;
    private Method r = null;
    private Method n = null;
    private String F;
    private final String g;
    private final boolean x;
    private g4 u;
    private int o = 0;

    final boolean C;

    private final cr i;

    public fe(
            final uz experimentStore,
            final i6 eventStore,
            final uc userStore,
            final hv metricsStore,
            final v1 attributeStore,
            final qa sessionTracker,
            final fj featureStore,
            final q9 enrollmentStore,
            final Apptimize.OnExperimentRunListener experimentRunListener,
            final Apptimize.OnTestRunListener testRunListener,
            final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final tb config,
            String appKey,
            String sdkKey,
            String userId,
            Map<String, Object> attributes,
            Map<String, Object> flags,
            hb snapshotSource,
            hb experimentList,
            sk eventListener,
            id eventQueue,
            Context context,
            hu settings,
            g4 analyticsSink,
            boolean hasEnrollmentRules,
            boolean isOffline)
    {
        this.i = new cr(tu.c);
        this.p = settings.c();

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
            this.z = new pm(this)
                    .a(I[27], fe.class.getDeclaredMethod("", Integer.class))
                    .a(settings.b());
        } catch (NoSuchMethodException e) {
            g5.f(c, I[29], e);
        }

        featureStore.a(new it(this));

        List holders = new ArrayList();
        holders.add(new sp(analyticsSink));
        holders.add(featureStore.g());
        holders.add(eventListener);

        this.l = new jg(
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
                featureStore.a());

        eventQueue.a(this);

        this.l.a(new gi(this));

        j4 saved = experimentStore.f();
        if (saved != null)
        {
            G = saved.i();
            g5.g(c, I[28] + G.toString());

            if(vc.c)
            {
                ky.c = !ky.c;
            }
        } else {
            G = new HashSet<Long>();
        }

        a(attributes, flags);
    }

    /**
     * Notifies the enrollment listener that the tests of the given snapshot were left because the user id changed.
     */
    private void a(gc snapshot)
    {
        if (snapshot == null)
        {
            return;
        }

        for (e9 enrollment : snapshot.a(snapshot.b()))
        {
            a(enrollment, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);

            if(vc.c)
            {
                break;
            }
        }
    }

    private void a(gc previous, gc current)
    {
        gc.a(previous, current, new cs(this));
    }

    /**
     * Reloads the experiment state with the given attribute maps
     */
    private synchronized void a(
            Map<String, Object> attributes,
            Map<String, Object> flags)
    {
        this.a(attributes, flags, new ny(this));
    }

    /**
     * Reloads the experiment state with the given attribute maps
     * @param task Passed on to the load callback
     */
    private synchronized void a(
            Map<String, Object> attributes,
            Map<String, Object> flags,
            ky task)
    {
        boolean attributesChanged = f.a(rq.i, attributes) || f.a(rq.k, flags);

        final u7 metadata = h.g();
        final rn evalContext = a();

        l.a(metadata, G, evalContext, new na(this, attributesChanged, metadata, task));
    }

    /**
     * @param flush - also store tracking records of the enrolled experiments
     */
    private synchronized void b(boolean flush, u7 metadata)
    {
        g5.e(c, I[22]);

        final gc prevSnapshot = v();

        if(prevSnapshot != null)
        {
            E.a(prevSnapshot);
        }

        if(flush)
        {
            List<pb> updatedData = new LinkedList<pb>();
            for (Long enrolledId : o())
            {
                updatedData.add(a(enrolledId.longValue()));

                if(vc.c)
                {
                    break;
                }
            }
            k.a(o(), updatedData);
        }

        if(metadata.e() > h.a() || k.h())
        {
            s.c();
        }
    }

    /**
     * Records an event.
     * @param event The event to record
     * @param event_id The event id
     * @param type The event type
     */
    synchronized void b(final e3 event,
                        final String event_id,
                        final String type,
                        final boolean trackExperiments)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.a(
                event, event_id, type, trackExperiments,
                h.g(), G, a());
    }

    /**
     * Records an event on the executor.
     * @param tracker The event to record
     * @param event_id The event id
     * @param type The event type
     */
    void a(
            final e3 tracker, final String event_id, final String type, final boolean trackExperiments)
    {
        i.a(new np(this, tracker, event_id, type, trackExperiments));
    }

    public synchronized void a(final e3 event, final String event_id, final String type)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.a(
                event, event_id, type,
                h.g(), G, a());
    }

    public synchronized void a(e3 evt)
    {
        if(b)
        {
            // Disallow events if we are already shutdown
            return;
        }

        l.a(evt);
    }

    public synchronized void x()
    {
        if(b)
        {
            return;
        }

        l.g();
    }

    private synchronized void a(boolean clear_events, u7 metadata)
    {
        m.clear();

        List<pb> updatedData = new LinkedList<pb>();
        for (Long enrolledId : o())
        {
            updatedData.add(a(enrolledId.longValue()));

            if(vc.c)
            {
                break;
            }
        }

        if (clear_events)
            k.a(-1, o(), updatedData);
        if (!clear_events || vc.c)
            k.a(j().h().f(), o(), updatedData);

        E.a(v());

        h.a(metadata.d(), metadata.c());

        Map ourAttributes;
        try
        {
            ourAttributes = a.a();
        }
        catch (RuntimeException e)
        {
            g5.d(c, I[26], e);
            ourAttributes = new HashMap<String, Object>();
        }

        if(f.a(rq.f, ourAttributes))
        {
            k.a(o(), updatedData);
        }
        s.a();
        q();
        w();
    }

    final synchronized void q()
    {
        tu.a.submit(new nl(this));
    }

    final void w()
    {
        // Copy list under lock.
        final LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this)
        {
            listeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(v);
        }

        va.a(new nw(this, listeners));
    }

    private void a(
            e9 enrollment,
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
            va.a(new n2(this, listener, testInfo, reason));
        }
    }

    private void a(final e9 enrollment)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this)
        {
            listener = w;
        }

        if (listener != null)
        {
            final ApptimizeTestInfo testInfo = b(enrollment);
            va.a(new ng(this, listener, testInfo));
        }
    }

    final synchronized rn a()
    {
        int currentBaseId = j() == null ? 0 : j().h().f();
        return new rn(a,
                b(),
                c(),
                y(),
                n(),
                g(),
                u.f(),
                currentBaseId);
    }

    /**
     * Pins the given experiment id and reloads the experiment state
     * @param experimentId The experiment to pin
     */
    public void a(final Long experimentId)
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
    public void b(Long id){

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
    public void m(){

        if (b)
            return;

        G.clear();
        a(Collections.<String, Object>emptyMap(),
                                Collections.<String, Object>emptyMap());
        t();
    }


    public synchronized void a(ox callback)
    {
        y.add(callback);
    }

    public synchronized void a(t_ testListener)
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

        j4 cfg = j.f();

        if (cfg == null)
        {
            g5.h(c, I[56]);
            return;
        }

        j4 pinned_cfg = cfg.a(G);
        j.a(pinned_cfg);
    }

    public synchronized void h()
    {
        if (b)
            return;
        j4 cfg = j.f();
        if (cfg == null)
        {
            g5.h(c, I[71]);
            return;
        }
        j4 pinned_cfg = cfg.a(p.b());
        j.a(pinned_cfg);
    }

    /**
     * @return the id of the stored experiment state, or null if there is none
     */
    public synchronized Long r()
    {
        j4 cfg = j.f();
        if (cfg != null)
        {
            return cfg.c();
        }
        return null;
    }

    private void a(Integer delta)
    {
        g5.q(c, I[23] + delta);
        if (!D.b().g())
        {
            z.a(I[24], delta);

            if(!vc.c)
            {
                return;
            }
        }

        o += delta.intValue();
        g5.q(c, I[25] + o);
        if(o == 0)
        {
            synchronized (this)
            {
                l.k();
            }
        }
    }

    public void a(eo source)
    {
        source.a(new p9(this));
    }

    public void a(List<fg> events) {
        if(b)
            return;

        k.a(events);
    }

    public void b(List<fg> events) {
        if(b)
            return;

        k.b(events);
    }

    /**
     * Return the experiment which belongs to experiment_name, or null if there is none
     * @param experiment_name
     */
    public ai f(String experiment_name)
    {
        if(b)
            return null;

        Long experiment_id = null;
        try
        {
            synchronized (this)
            {
                gc snapshot = v();

                if(snapshot == null)
                {
                    return null;
                }

                experiment_id = (Long) snapshot.f().get(experiment_name);

                ai enrolled = (ai) snapshot.e().get(experiment_name);
                if (enrolled != null)
                {
                    return enrolled;
                }

                ai fallback = (ai) snapshot.h().get(experiment_name);
                if (fallback != null)
                {
                    if(fallback instanceof a4)
                    {
                        g5.s(c, I[49] + a9.a(experiment_name) + I[48]);
                    }
                    if(!(fallback instanceof a4) || vc.c)
                    {
                        g5.s(c, I[50] + a9.a(experiment_name) + I[51]);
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
        for (final t_ testListener : q) {
            testListener.a(experiment_id);

            if(vc.c)
            {
                break;
            }
        }
    }

    private void a(final String eventType, final qr scope, final Map<String, Object> details)
    {
        for (final t_ testListener : q)
        {
            testListener.a(eventType, scope, details);

            if(vc.c)
            {
                break;
            }
        }
    }

    private void a(Long experiment_id, boolean applied)
    {
        e9 enrollment;

        final Apptimize.OnExperimentRunListener experimentRunListener;
        final Apptimize.OnTestRunListener testRunListener;
        final gc snapshot;

        synchronized (this)
        {
            snapshot = v();

            if (snapshot == null)
            {
                return;
            }

            experimentRunListener = this.A;
            testRunListener = this.B;

            eb base = snapshot.a().h();
            if (base instanceof e3)
            {
                enrollment = ((e3) base).a(experiment_id.longValue());

                if (applied) {
                    c(enrollment);
                }

                if(vc.c)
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

        uq.b(I[68] + applied
                + I[67]
                + (experimentRunListener != null ? I[70] : I[69])
                + " " + enrollment.m() + "" + enrollment.h() + "" + enrollment.g());

        if (experimentRunListener != null)
        {
            va.a(new m3(
                    this, experimentRunListener, enrollment, applied));
        }

        if (testRunListener != null)
        {
            final ApptimizeTestInfo testInfo = b(enrollment);
            va.a(new nk(this, testRunListener, testInfo, applied));
        }
    }

    /**
     * Records participation in the experiment with the given name.
     * @param experiment
     */
    public synchronized void e(String experiment)
    {
        if (b)
        {
            return;
        }

        gc snapshot = v();
        if (snapshot == null)
        {
            return;
        }

        Long experimentId = (Long) snapshot.f().get(experiment);
        if (experimentId == null)
        {
            return;
        }

        e9 options = e(experimentId.longValue());
        if (options == null)
        {
            return;
        }

        if (snapshot.e().containsKey(experiment))
        {
            int currentVariantId = options.j();
            boolean applied = E.a(experimentId.longValue(), currentVariantId);

            a(experimentId, applied);

            boolean isNewlyParticipate = m.add(experimentId);

            if (isNewlyParticipate)
            {
                if (uq.t != null)
                {
                    uq.b(I[44] + experimentId +
                            "" + options.h() + "" +
                            options.g());
                }

                h.a(experimentId.longValue());

                k.a(a(experimentId.longValue()));

                d(experimentId.longValue());

                this.s.a();
            }
        }
    }

    /**
     * find an enrollment object based on an experiment id, falling back to the current snapshot's state
     */
    private e9 e(long experimentId) {
        j4 snapshotEntry = this.l.f();
        if (snapshotEntry == null) {
            snapshotEntry = v().a();
            if (snapshotEntry == null) {
                return null;
            }
        }

        final eb base = snapshotEntry.h();
        if (!(base instanceof e3)) {
            return null;
        }

        final e9 enrollment = ((e3) base).a(experimentId);
        return enrollment;
    }

    /**
     * Create a tracking record object for the experiment with the supplied id
     */
    private pb a(long experimentId) {
        e9 enrollment = e(experimentId);
        return enrollment == null ? new pb(experimentId, -1L, -1L)
                : new pb(enrollment.m(), enrollment.n(), enrollment.j());
    }

    /**
     * Stores the enrolled variant for the supplied experiment if it is not stored yet.
     */
    private void d(long id) {
        e9 experiment = e(id);
        if (experiment == null) {
            return;
        }

        if (experiment.j() != -1) {
            String experimentString = "" + id +
                    "" + experiment.n();
            String experimentIdKey = "" + experiment.f() +
                    "" + experiment.n();
            if (f.a(rq.h,
                    experimentString) == null || f.a(rq.h,
                    experimentIdKey) == null) {
                g5.m(c, I[33] + experimentString +
                        I[32] + experimentIdKey + I[31] +
                        String.valueOf(experiment.j()));
                a(rq.h, experimentString,
                        new Integer(experiment.j()));
                a(rq.h, experimentIdKey,
                        new Integer(experiment.j()));
                if (vc.c) {
                    g5.m(c, I[30]);
                }
            } else {
                g5.m(c, I[30]);
            }
        }
    }

    /**
     * Records participation in the experiment with the given id.
     * @param id The experiment id
     */
    public void c(long id)
    {
        if(b)
        {
            hn.a(I[58] + id);
            return;
        }

        hn.a(I[60] + id);

        synchronized (this)
        {
            boolean isNewlyParticipated = m.add(id);
            if (!isNewlyParticipated)
            {
                hn.b(I[57], Long.valueOf(id));

                if (o().contains(id))
                {
                    hn.b(I[61], Long.valueOf(id));
                    a(Long.valueOf(id), false);
                }

                return;
            }
        }

        try
        {
            synchronized (this)
            {
                h.a(id);

                if (o().contains(id))
                {
                    hn.b(I[59], Long.valueOf(id));

                    pb tracking =  a(id);
                    k.a(tracking);

                    boolean applied = false;

                    e9 enrollment = e(id);
                    if (enrollment != null) {
                        applied = E.a(id, enrollment.j());
                    }

                    a(Long.valueOf(id), applied);
                    d(id);
                }

                s.a();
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
    public void b(String event_name, double value)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.a(event_name, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(I[52], value);

            k.a(event_name, qr.i, details);
            a(event_name, qr.i, details);

            this.s.a();

        }
    }

    /**
     * Track that an event happened one time
     * @param event_name
     */
    public void a(final String event_name)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.a(event_name, 1.0);

            final HashMap<String,Object> details = new HashMap<String, Object>();
            k.a(event_name, qr.i, details);
            a(event_name, qr.i, details);

            this.s.a();

        }
    }

    public void c(final String event_name, final qr scope, final Map<String, Object> details)
    {
        if (b)
            return;

        if (uq.t != null)
        {
            uq.b(I[43] + scope + I[40] +
                    (event_name == null ? I[41] : event_name) + "");
        }

        if (event_name == null)
        {
            throw new NullPointerException(I[42]);
        }

        a(event_name, scope, details);

        synchronized(this)
        {
            if (scope != qr.o && scope != qr.g)
            {
                h.a(scope.getV3Prefix() + b(event_name, scope, details), 1.0);
            }

            k.a(event_name, scope, details);

            this.s.a();

        }
    }

    private static String b(String event_name, qr scope, Map<String, Object> details)
    {
        String name = "";

        if (scope == qr.d || scope == qr.e)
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
                    checkSecond = vc.c;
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
                    if(!vc.c)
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

    public void a(final String event_name, final Map<String, Object> details)
    {
        if (b)
            return;
        synchronized (this)
        {
            k.a(event_name, details);

            this.s.a();

        }
    }

    /**
     * Increment the given counter by one
     * @param counter
     */
    public void b(String counter)
    {
        if (b)
            return;

        final HashMap<String,Object> details = new HashMap<String, Object>();
        a(counter, qr.i, details);

        synchronized (this)
        {
            h.a(counter, 1.0);
            k.a(counter, qr.i, details);

            this.s.a();

        }
    }

    /**
     * Record a value for the given field
     * @param field The name of the value
     * @param value The value
     */
    public void a(String field, double value)
    {
        if (b)
            return;

        synchronized (this)
        {
            h.b(field, value);

            Map<String,Object> details = new HashMap<String, Object>();
            details.put(I[53], value);

            k.a(field, qr.i, details);
            a(field, qr.i, details);

            this.s.a();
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
        final u7 metadata;
        final Map flags;
        final Map attributes;
        final long experimentHistory;
        final List events;
        final j4 packageCopy;
        final List summaries;

        synchronized (this)
        {
            packageCopy = l.f();
            if (packageCopy == null)
            {
                g5.a(c, I[45]);
                return;
            }
            metadata = h.g();
            attributes = f.f();
            flags = f.a();
            experimentHistory = h.a();
            events = k.i();
            summaries = packageCopy.h().e();

            if(summaries == null || summaries.size() == 0)
            {
                g5.a(c, I[46]);
                return;
            }
        }
        HttpURLConnection conn = this.s.a(summaries, packageCopy, metadata, attributes, flags, experimentHistory, events, v());
        if (conn != null)
        {
            h.a(metadata);
            k.a(events, conn);
        }

    }

    /**
     * Marks this instance as shut down and shuts down its stores and queue
     */
    public synchronized void l()
    {
        b = true;
        k.b();
        h.f();
        s.d();
    }

    /**
     * return the list of experiments held in the current snapshot, or an empty list if there is none
     */
    public synchronized List<uy> p()
    {
        if (b)
        {
            return new ArrayList<uy>();
        }

        gc snapshot = l.a();
        if (snapshot == null)
        {
            return new ArrayList<uy>();
        }

        return snapshot.c();
    }

    /**
     * @return The current experiment configuration.
     */
    public synchronized j4 j()
    {
        return l.f();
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
    public synchronized void a(Map<String, Object> attributes)
    {
        a(rq.i, attributes);
    }

    /**
     * Update a user record value with the corresponding <code>key</code> in the given scope.
     *
     * @param key            Key of the target user record
     * @param value          Value to save
     * @param scope             Scope in which this value is kept
     */
    public synchronized void a(rq scope, String key, Object value) {
        a(scope, new rh(this, key, value));
    }

    /**
     * Update a set of user record values
     * @param scope             Scope in which this value is kept
     * @param attributes        Key-value pairs that we are adding or editing
     */
    public synchronized void a(rq scope,
                               Map<String, Object> attributes) {
        if(b)
        {
            return;
        }

        boolean changed = f.a(scope, attributes);

        if (changed && scope != rq.h) {
            this.d(I[62]);
        }
    }

    public synchronized void a(rq attribute) {
        c(Arrays.asList(attribute));
    }

    public synchronized void c(List<rq> listOfScopes) {
        if (b)
        {
            return;
        }

        for (rq scope:listOfScopes)
        {
            f.b(scope);

            if(vc.c)
            {
                break;
            }
        }

        d(I[47]);
    }

    private synchronized void d(String label)
    {
        final j4 snapshotEntry = l.f();
        if ((snapshotEntry != null) &&
                (snapshotEntry.h() instanceof e3)) {
            this.a(Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap(),
                    new n1(this, label));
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
            g5.g(c, I[0]);
        } catch (final ClassNotFoundException cnfe) {
            g5.g(c, I[4]);
        } catch (final NoSuchMethodException nsme) {
            g5.l(c, I[1]);
        }
    }

    public synchronized void c(final e9 enrollment)
    {
        if (r == null || n == null || !x) {
            return;
        }

        try {
            String source = I[34];
            String testName = enrollment.h();
            String variantName = enrollment.g();

            Map<String, String> params = new HashMap<String, String>();
            params.put(I[38], enrollment.h());
            params.put(I[36],
                    enrollment.g());
            params.put(I[37],
                    testName + "" + variantName);
            r.invoke(null, source, params);
            Map<String, ApptimizeTestInfo> infos = k();
            List<String> result = new ArrayList<String>();
            for (String key : infos.keySet()) {
                ApptimizeTestInfo info = infos.get(key);
                if (info.userHasParticipated()) {
                    String tv = info.getTestName() + ""
                            + info.getEnrolledVariantName();
                    result.add(tv);
                }

                if(vc.c)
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
            g5.l(c, I[35]);
        } catch (final InvocationTargetException e) {
            g5.l(c, I[39]);
        }
    }

    private ApptimizeTestInfo b(final e9 enrollment)
    {
        final Long experimentId = enrollment.m();
        final Date enrolledDate = enrollment.l() != null ? new Date(enrollment.l().longValue()) : null;
        final Map enrollmentMap = E.a();
        final Date updatedDate = enrollmentMap.containsKey(experimentId) ?
                new Date(((Long) enrollmentMap.get(experimentId)).longValue()) : null;

        final String overrideKey = "" + experimentId + "" + enrollment.n();
        Integer overrideApplied = (Integer) f.a(rq.h, overrideKey);
        if (overrideApplied == null)
        {
            overrideApplied = 0;
        }

        return new ApptimizeTestInfo(
                enrollment.h(),
                enrollment.f(),
                enrollment.e(),
                enrollment.g(),
                experimentId,
                enrolledDate,
                updatedDate,
                E.a(experimentId.longValue()),
                enrollment.n(),
                enrollment.j(),
                overrideApplied,
                u(),
                e()
        );
    }

    /**
     * Creates test infos for the enrolled experiments.
     */
    public synchronized Map<String, ApptimizeTestInfo> k()
    {
        final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        final j4 stateEntry = this.l.f();

        if (stateEntry == null)
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final eb base = stateEntry.h();

        if (!(base instanceof e3))
        {
            return Collections.unmodifiableMap(testInfos);
        }

        final e3 event = (e3) base;

        for (final Long experimentId : o())
        {
            final e9 enrollment = event.a(experimentId.longValue());

            if (enrollment == null)
            {
                g5.l(c, I[54] + experimentId + I[55]);
                if(!vc.c)
                {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = b(enrollment);
            testInfos.put(enrollment.h(), testInfo);

            if(vc.c)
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
    public synchronized Map<Long, Map<String,Object>> s()
    {
        final Map<Long,Map<String,Object>> enrollmentMap = new HashMap<Long, Map<String, Object>>();
        final j4 state = l.f();
        if (state == null)
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        final eb base = state.h();
        if (base instanceof e3 == false)
        {
            return Collections.unmodifiableMap(enrollmentMap);
        }
        for (e9 enrollment : ((e3) base).l())
        {
            final Map<String,Object> variantMap = new HashMap<String, Object>();
            variantMap.put(I[65], enrollment.m());
            variantMap.put(I[64], enrollment.g());
            variantMap.put(I[63], enrollment.f());
            variantMap.put(I[66], enrollment.h());
            enrollmentMap.put(enrollment.m(), Collections.unmodifiableMap(variantMap));

            if(vc.c)
            {
                break;
            }
        }
        return Collections.unmodifiableMap(enrollmentMap);
    }

    public synchronized void c(final String userId) {
        if (!da.a(this.F, userId)) {
            a(this.l.a());

            this.F = userId;
            this.k.a(userId);
            this.l.a(userId);

            c(
                    Arrays.asList(new rq[]{rq.i,
                            rq.a,
                            rq.c,
                            rq.g,
                            rq.e}));

            a((gc) null, this.l.a());
        }
    }

    public String u() {
        return this.F;
    }

    public String e() {
        return this.g;
    }

    public synchronized void a(Apptimize.OnExperimentRunListener listener)
    {
        this.A = listener;
    }

    public synchronized void a(Apptimize.OnTestRunListener listener)
    {
        this.B = listener;
    }

    public synchronized void a(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        this.w = listener;
    }

    public synchronized void a(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.v.add(listener);
    }

    public synchronized void b(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.v.remove(listener);
    }

    /**
     * Thread safe method to get the list of enrolled ids.
     */
    final synchronized Set<Long> o()
    {
        return l.h();
    }

    public synchronized tb d() {
        return this.a;
    }

    public synchronized gc v() {
        return l.a();
    }

    public synchronized Map<String, Object> b() {
        return Collections.unmodifiableMap(f.a());
    }

    public synchronized Map<String, Object> c() {
        return f.g();
    }

    public synchronized Map<String, Object> a(r type) {
        return f.a(type);
    }

    public synchronized Map<String, Object> b(rq scope) {
        return f.a(scope);
    }

    public synchronized Map<String, Boolean> y() {
        return Collections.unmodifiableMap(H.a());
    }

    public synchronized Map<String, Set<String>> g() {
        return Collections.unmodifiableMap(t.f());
    }

    public synchronized List<Map<String, Object>> n() {
        return Collections.unmodifiableList(e.f());
    }

    public static Map<String, Object> a(
            final v1 storage,
            final rq property) {
        return storage.a(property);
    }

    static final String c;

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
        c = fe.class.getSimpleName();
    }
}
