package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateManager implements Lifecycle {
    static final String className = StateManager.class.getSimpleName();

    private static final String[] strings;

    private int retryCount = 0;

    private final ExperimentManager eventSink;
    private final StatsRecorder statsRecorder;
    private final SessionTracker sessionTracker;

    private Bridge bridge;
    private final ScopedTaskRunner sdk;

    private final List<EventListener> triggers;
    private final String deviceId;
    private final String appKey;
    private DataSource dataStore;
    private Snapshot snapshot;
    List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    private final StateHolder pendingState;
    StateHolder activeState;
    private final StateHolder baseState;

    private String sessionId;
    private ConfigSetsAccessor idProvider;

    public StateManager(
        StateHolder stateHolder, DataSource source, DataSource fallback, List<EventListener> triggers,
        ExperimentManager eventSink, StatsRecorder statsRecorder,
        SessionTracker sessionTracker, String appKey, String userId,
        String deviceId,
        ScopedTaskRunner sdk,
        ConfigSetsAccessor configSetsAccessor
    ) {
        this.activeState = stateHolder;
        this.baseState = stateHolder;
        this.dataStore = source;
        this.triggers = triggers;
        this.eventSink = eventSink;
        this.statsRecorder = statsRecorder;
        this.sessionTracker = sessionTracker;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.sdk = sdk;

        this.idProvider = configSetsAccessor;
        setUserId(userId);

        Logger.debug(className, strings[15]);
        this.pendingState = new StateHolder(fallback, sdk, true);
        if (pendingState.current() != null) {
            this.activeState = pendingState;
            pendingState.reset();
        }

        try {
            this.bridge = new ObjectProxyBuilder(this)
                .addMethod(strings[11], StateManager.class.getDeclaredMethod("restoreState", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .addMethod(strings[12], StateManager.class.getDeclaredMethod("getLoaderName"))
                .addMethod(strings[14], StateManager.class.getDeclaredMethod("applyConfigMap", Map.class))
                .bind(sdk.getResolver());
        } catch (NoSuchMethodException e) {
            Logger.error(className, strings[13], e);
        }

        setUserId(userId);
    }

    @Override
    public synchronized long getChecksum() {
        Adler32 adler32 = new Adler32();
        Set experiment = new HashSet<>();
        Set rules = new HashSet<>();

        if (snapshot != null) {
            experiment = snapshot.getStateKeys();
            rules = snapshot.getTriggerKeys();
        }

        ChecksumUtils.update(adler32, ChecksumUtils.hash(experiment));
        ChecksumUtils.update(adler32, ChecksumUtils.hash(rules));
        return adler32.getValue();
    }

    @Override
    public void reset() {
    }

    @Override
    public void flushPending() {
    }

    @Override
    public void reportChecksum() {
    }

    public synchronized void trackEvent(
        Metadata event,
        String userName,
        String userContact,
        ResultsSnapshot options,
        Set<Long> ids,
        EvalContext evaluationContext
    ) {
        if (!hasPendingChanges()) {
            trackEventInternal(event, userName, userContact, false, options, ids, evaluationContext);
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        // while pending changes are active, only the base state is updated
        StateEntry pending = new StateEntry(deviceId, userName, userContact, sdk.getConfig().getId(), event, ids, MiscUtils.getDefaultName(), false);
        baseState.set(pending);
    }

    public synchronized void loadState(
        ResultsSnapshot options,
        Set<Long> ids,
        EvalContext evaluationContext,
        BaseTask onComplete
    ) {
        boolean debugMode = BaseEvent.debugMode;
        StateEntry current = activeState.current();
        if (current != null) {
            StoredMetadata event = current.getEvent();
            loaded: {
                if (event instanceof Metadata) {
                    runBuiltTask(event, new ProcessStateTask(
                        this, event, options, current, ids, evaluationContext, onComplete
                    ));
                    if (!debugMode) {
                        break loaded;
                    }
                }
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    Snapshot previous = this.snapshot;
                    snapshot = ConfigLoader.loadConfig(dataStore.load(), sdk);
                    notifySnapshot(previous, snapshot, UpdateType.SYNC);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                runBuiltTask(event, new ResumeTask(this, onComplete));
            }
            if (!debugMode) {
                return;
            }
        }
        Logger.warn(className, strings[10]);
        onComplete.run();
    }

    synchronized void processEvent(StoredMetadata event, ResultsSnapshot options, StateEntry entry, Set<Long> ids, EvalContext evaluationContext) {
        StateEntry current = getCurrentEvent();
        // a newer state already exists
        if (current != null && current.getEvent().getRevision() > event.getRevision()) {
            return;
        }
        Metadata trigger = (Metadata) event;
        dispatchEvent(trigger, options, entry, ids, evaluationContext);
    }

    public void setUserId(String userId) {
        this.sessionId = userId;
    }

    static BaseTask buildRemoveTask(StoredMetadata e, PreprocessorList triggers, BaseTask onComplete) {
        return new PreprocessMetaDataAsyncTask(triggers, onComplete, e);
    }

    static BaseTask buildTask(StoredMetadata e, PreprocessorList triggers, BaseTask onComplete) {
        return new PreprocessMetaDataTask(triggers, onComplete, e);
    }

    private void runTask(StoredMetadata event, BaseTask onComplete) {
        buildRemoveTask(event, PreprocessorList.of(triggers), onComplete).run();
    }

    private void runBuiltTask(StoredMetadata event, BaseTask onComplete) {
        buildTask(event, PreprocessorList.of(triggers), onComplete).run();
    }

    void onRetry() {
        if (!sdk.getResolver().isEnabled()) {
            return;
        }
        if (!hasPendingChanges()) {
            return;
        }
        retryCount++;
        if (retryCount == 2) {
            discardPending();
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        if (retryCount != 1) {
            return;
        }
        activeState.reset();
    }

    public void reportChange(Metadata event) {
        synchronized (this) {
            retryCount = 0;
            Logger.debug(className, strings[1]);
            activeState = pendingState;
            activeState.reset();
            activeState.commit();
        }

        eventSink.applyMetadata(event, "", null, true);
        try {
            bridge.invoke(
                strings[0],
                getChecksum(),
                new Object[]{JsonConverter.toJavaObject(event.getPayload())}
            );
        } catch (RuntimeException e) {
            Logger.warn(className, strings[2], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
    }

    public void discardPending() {
        StoredMetadata event = null;
        StateEntry pending;
        synchronized (this) {
            activeState.reset();
            activeState = baseState;
            pending = activeState.current();
            if (pending != null) {
                event = pending.getEvent();
            }
        }
        if (event instanceof Metadata) {
            eventSink.applyMetadata((Metadata) event, pending.getKey(), pending.getValue(), true);
        }
        bridge.invoke(strings[9], getChecksum(), new Object[]{null});
    }

    public void applyConfigMap(Map<Object, Object> conf) {
        if (conf == null) {
            discardPending();
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        Metadata update = null;
        try {
            update = Metadata.fromJson(JsonConverter.toJsonObject(conf), sdk);
        } catch (JSONException e) {
            Logger.warn(className, strings[4], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
        if (update != null) {
            reportChange(update);
        }
    }

    synchronized void trackEventInternal(
        Metadata event,
        String userName,
        String userContact,
        boolean force,
        ResultsSnapshot retrieved,
        Set<Long> ids,
        EvalContext evaluationContext
    ) {
        StateEntry previous = activeState.current();
        StateEntry current = new StateEntry(deviceId, userName, userContact, sdk.getConfig().getId(), event, ids, MiscUtils.getDefaultName(), true);
        // unchanged state is only stored, changed or forced state is processed
        if (!force && !hasChanged(previous, current)) {
            activeState.set(current);
            return;
        }
        int lastId = event.getRevision();
        runTask(event, new ProcessNewMetaDataTask(this, lastId, current, event, retrieved, ids, evaluationContext));
    }

    private static Map<String, Map<Object, Object>> toRawMap(Map<String, Experiment> experiments) throws JSONException {
        Map<String, Map<Object, Object>> ret = new HashMap<>();
        for (Map.Entry<String, Experiment> e : experiments.entrySet()) {
            ret.put(e.getKey(), (Map<Object, Object>) JsonConverter.toJavaObject(e.getValue().toJson()));
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return ret;
    }

    private Map<String, Experiment> fromRawMap(Map<String, Map<Object, Object>> experiments) throws JSONException {
        Map<String, Experiment> ret = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> e : experiments.entrySet()) {
            try {
                ret.put(e.getKey(), Experiment.fromJson(JsonConverter.toJsonObject(e.getValue()), sdk));
            } catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return ret;
    }

    private synchronized void restoreState(
        Map<Object, Object> trigger,
        Map<String, Map<Object, Object>> experiments, Map<String, Map<Object, Object>> goals,
        Map<String, Long> activeExperimentsObj, Set<Long> activeTriggers, Set<String> keys,
        List<Object> updates
    ) {
        try {
            Snapshot previous = snapshot;
            snapshot = new Snapshot(
                StateEntry.fromJson(JsonConverter.toJsonObject(trigger), sdk), fromRawMap(experiments), fromRawMap(goals),
                activeExperimentsObj, activeTriggers, keys, TriggerValue.fromJson(JsonConverter.toJsonArray(updates))
            );
            notifySnapshot(previous, snapshot, UpdateType.RESTORE);
        } catch (JSONException e) {
            Logger.warn(className, strings[7], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        } catch (ConditionException e) {
            Logger.warn(className, strings[8], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
    }

    private synchronized void updateState(
        StateEntry filter, Map<String, Experiment> experiments,
        Map<String, Experiment> bootstrap,
        Map<String, Long> triggers, Set<Long> updateIds, Set<String> actions,
        List<TriggerValue> unit
    ) {
        Snapshot previous = this.snapshot;
        snapshot = new Snapshot(filter, experiments, bootstrap, triggers, updateIds, actions, unit);
        notifySnapshot(previous, snapshot, UpdateType.SYNC);
        try {
            bridge.invoke(strings[16], getChecksum(), new Object[]{JsonConverter.toJavaObject(filter.getRawMap()), toRawMap(experiments), toRawMap(bootstrap), triggers, updateIds, actions, JsonConverter.toList(TriggerValue.toRaw(unit))});
        } catch (JSONException e) {
            Logger.warn(className, strings[17], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
    }

    synchronized void dispatchEvent(
        Metadata filter, ResultsSnapshot attributes, StateEntry update,
        Set<Long> ids, EvalContext evaluationContext
    ) {
        List<ConfigEntry> needsErrorHandling = new ArrayList<>(attributes.getEntries());

        Map<Long, ConfigEntry> model = attributes.getVariantsById();

        sessionTracker.update(filter.getRuleContext(), evaluationContext);

        evaluationContext = evaluationContext.withSession(sessionTracker.getSession()).withIds(idProvider.getRuleSets()).withRevision(filter.getRevision());

        Map<String, Experiment> sessions = new HashMap<>();
        Map<String, Experiment> update2 = new HashMap<>();
        Map<String, Long> version = new HashMap<>();
        Map<Long, ConfigEntry> update3 = new HashMap<>();
        Set<Long> filtered = new HashSet<>();
        List<TriggerValue> updates = new ArrayList<>();
        StatsCollector stats = StatsCollector.create();

        boolean skipAggregation = !allMatch(filter.getRules(), evaluationContext);

        if (ids.isEmpty()) {
            buildAggregate(filter, update2, version, updates, evaluationContext, sdk);
        }

        Set<String> update5 = filterKeys(filter, ids, evaluationContext);

        buildPipeline(filter, model, update3, sessions, filtered, version, updates, stats, ids, evaluationContext, appKey, sessionId, sdk);

        for (TriggerRule outcome : filter.getTriggers()) {
            if (anyMatches(outcome.getFilters(), evaluationContext) || allMatch(outcome.getOutcomes(), evaluationContext) && !skipAggregation) {
                updates.add(outcome.getValue());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }

        // entries not handled by the pipeline are kept for the next refresh
        for (Map.Entry<Long, ConfigEntry> toActivate : model.entrySet()) {
            Long id = toActivate.getKey();
            if (!update3.containsKey(id)) {
                needsErrorHandling.add(toActivate.getValue());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }

        statsRecorder.record(stats.getStats());
        updateState(update, sessions, update2, version, filtered, update5, updates);
        postSnapshot(new ResultsSnapshot(update3, needsErrorHandling, -1L));
        Logger.info(className, strings[5] + update5);
        Logger.verbose(className, strings[6]);
    }

    private static boolean anyMatches(List<RuleCondition> rules, EvalContext evaluationContext) {
        for (RuleCondition outcome : rules) {
            Boolean outcome2 = outcome.evaluate(evaluationContext);
            if (outcome2 != null && outcome2) {
                return true;
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return false;
    }

    private static boolean allMatch(List<RuleCondition> rules, EvalContext evaluationContext) {
        if (rules == null) {
            return true;
        }
        for (RuleCondition outcome : rules) {
            Boolean outcome2 = outcome.evaluate(evaluationContext);
            if (outcome2 == null || !outcome2) {
                return false;
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return true;
    }

    private static Set<String> filterKeys(Metadata filter, Set<Long> ids, EvalContext evaluationContext) {
        ObjectCollector result = new ObjectCollector();
        result.idFilter = new IdSetFilter(ids);
        result.targetingEvaluator = new TargetingEvaluator(evaluationContext);
        AggregateChain filterStack = new AggregateChain(result);
        filterStack.add(result.idFilter);
        filterStack.add(result.targetingEvaluator);
        filter.accept(filterStack);
        return result.getCollectedKeys();
    }

    private static void buildPipeline(
        Metadata filter, Map<Long, ConfigEntry> afs,
        Map<Long, ConfigEntry> update, Map<String, Experiment> bootstrap,
        Set<Long> idSet, Map<String, Long> triggers, List<TriggerValue> needsErrorHandling,
        StatsCollector stats, Set<Long> idSet2, EvalContext evaluationContext, String appKey, String uid,
        ScopedTaskRunner sdk
    ) {
        ApplyPipeline applyPipeline = new ApplyPipeline(afs, update, idSet, bootstrap, triggers, needsErrorHandling, sdk);
        DeclinedNodeSkipper collectorFilter = new DeclinedNodeSkipper(null);
        SendPolicyStage targetExperimentFilter = new SendPolicyStage(stats);
        ChainStage impFilter = new ChainStage(collectorFilter, new ChainStage(applyPipeline, targetExperimentFilter));
        TargetingEvaluator evaluator = new TargetingEvaluator(evaluationContext);
        BucketRangeFilter bucketRangeFilter = new BucketRangeFilter();
        SendPolicy sendPolicyFilter = new SendPolicy();
        IdSetFilter idFilter = new IdSetFilter(idSet2);
        IdentityFilter filterIdentity = new IdentityFilter();
        FilterChain filterChain = new FilterChain(appKey, uid, impFilter);
        filterChain.add(evaluator);
        filterChain.add(idFilter);
        filterChain.add(bucketRangeFilter);
        filterChain.add(sendPolicyFilter);
        filterChain.add(filterIdentity);

        sendPolicyFilter.gate = bucketRangeFilter;
        sendPolicyFilter.sampler = evaluator;
        sendPolicyFilter.override = idFilter;
        bucketRangeFilter.chain = filterChain;
        collectorFilter.targetingEvaluator = evaluator;
        collectorFilter.idFilter = idFilter;
        collectorFilter.sendPolicy = sendPolicyFilter;
        targetExperimentFilter.sendPolicy = sendPolicyFilter;
        applyPipeline.identityFilter = filterIdentity;
        applyPipeline.sendPolicy = sendPolicyFilter;

        filter.accept(filterChain);
    }

    private static void buildAggregate(Metadata filter, Map<String, Experiment> bootstrap, Map<String, Long> triggers, List<TriggerValue> needsErrorHandling, EvalContext evaluationContext, ScopedTaskRunner sdk) {
        AggregateStage aggregateChain = new AggregateStage(bootstrap, triggers, needsErrorHandling, sdk);
        aggregateChain.typeAdapter = new DefaultValueFilter();
        aggregateChain.targetingEvaluator = new TargetingEvaluator(evaluationContext);
        filter.accept(new AggregateChain(aggregateChain).add(aggregateChain.targetingEvaluator).add(aggregateChain.typeAdapter));
    }

    private static boolean hasChanged(StateEntry previous, StateEntry current) {
        if (previous == null) {
            return true;
        }
        if (current.getEvent().getRevision() > previous.getEvent().getRevision()) {
            return true;
        }
        if (!(previous.getEvent() instanceof Metadata)) {
            return true;
        }
        if (!current.getKey().equals(previous.getKey())) {
            return true;
        }
        if (!current.getVersion().equals(previous.getVersion())) {
            return true;
        }
        return false;
    }

    public synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    private synchronized void postSnapshot(ResultsSnapshot config) {
        sdk.getConfig().dispatch(ThreadPools.MAIN, new NotifyResultsDispatchTask(this, config));
        bridge.invoke(
            strings[3],
            getChecksum(),
            new Object[0]
        );
    }

    private synchronized void getLoaderName() {
        sdk.getConfig().dispatch(ThreadPools.MAIN, new NotifyListenersDispatchTask(this));
    }

    private synchronized void notifySnapshot(final Snapshot previous, final Snapshot updated, final UpdateType type) {
        sdk.getConfig().dispatch(ThreadPools.MAIN, new NotifyTransitionTask(this, previous, updated, type));
    }

    synchronized final boolean hasPendingChanges() {
        return activeState != baseState;
    }

    public synchronized StateEntry getCurrentEvent() {
        return activeState.current();
    }

    public synchronized Set<Long> getKeys() {
        return snapshot != null ? snapshot.getStateKeys() : Collections.<Long>emptySet();
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }

    // decodes the string table
    static {
        String[] decoded = new String[18];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            int position = 0;
            if (chars.length > 0) do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
