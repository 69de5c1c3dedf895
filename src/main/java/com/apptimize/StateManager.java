/*
 * Keeps the current experiment configuration and turns fetched or previewed metadata into a
 * Snapshot of enrolled experiments, defaults, experiment ids and trigger values. Two StateHolder
 * objects hold entries: baseState for regular metadata and pendingState for previewed metadata,
 * and activeState points at one of them, so hasPendingChanges is just an identity check. New or
 * stored metadata is first run through the preprocessors, then through visitor chains built by
 * buildPipeline, buildAggregate and collectTargetedTestNames. Each result is sent to listeners by
 * tasks dispatched to the main thread pool, and to other peers through a Bridge bound to the sync
 * hub, which can in turn call restoreState, notifyConfigCleared and applyConfigMap.
 */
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

public class StateManager implements SyncedState {
    static final String className = StateManager.class.getSimpleName();

    /**
     * Filled by the static initializer; entries are used both as log messages and as bridge method
     * names (11, 12 and 14 for the methods exposed in the constructor, 0, 3, 9 and 16 for outgoing
     * invokes), so indexes must stay stable.
     */
    private static final String[] strings;

    /**
     * Counts onRetry calls during one preview; previewMetadata sets it back to 0, the first
     * counted retry resets the active holder and the second discards the preview.
     */
    private int retryCount = 0;

    private final ExperimentManager experimentManager;
    private final StatsRecorder statsRecorder;
    private final SessionTracker sessionTracker;

    private Bridge bridge;
    private final ScopedTaskRunner sdk;

    private final List<MetadataPreprocessor> preprocessors;
    private final String deviceId;
    private final String anonymousId;
    private DataSource dataStore;
    /**
     * Stays null until a load, restore or update; getChecksum and getEnrolledIds treat null as
     * empty sets.
     */
    private Snapshot snapshot;
    /**
     * Copy-on-write, so iterating over the listeners sees a stable copy even while addListener
     * appends from another thread.
     */
    List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Built from the fallback source in the constructor and made active only while a preview is in
     * effect.
     */
    private final StateHolder pendingState;
    StateHolder activeState;
    /**
     * Never reassigned; discardPending returns activeState to this holder.
     */
    private final StateHolder baseState;

    private String customerId;
    private ConfigSetsAccessor configSets;

    public StateManager(
        StateHolder stateHolder, DataSource source, DataSource fallback, List<MetadataPreprocessor> preprocessors,
        ExperimentManager experimentManager, StatsRecorder statsRecorder,
        SessionTracker sessionTracker, String anonymousId, String userId,
        String deviceId,
        ScopedTaskRunner sdk,
        ConfigSetsAccessor configSetsAccessor
    ) {
        this.activeState = stateHolder;
        this.baseState = stateHolder;
        this.dataStore = source;
        this.preprocessors = preprocessors;
        this.experimentManager = experimentManager;
        this.statsRecorder = statsRecorder;
        this.sessionTracker = sessionTracker;
        this.anonymousId = anonymousId;
        this.deviceId = deviceId;
        this.sdk = sdk;

        this.configSets = configSetsAccessor;
        setUserId(userId);

        Logger.debug(className, strings[15]);
        // If the fallback source already yields an entry, the manager starts with pendingState
        // active, so hasPendingChanges is true until discardPending runs.
        this.pendingState = new StateHolder(fallback, sdk, true);
        if (pendingState.current() != null) {
            this.activeState = pendingState;
            pendingState.reset();
        }

        try {
            // The reflected parameter lists must match the declarations below exactly; changing
            // the signature of restoreState, notifyConfigCleared or applyConfigMap without
            // updating these lookups makes getDeclaredMethod throw, which is only logged here.
            this.bridge = new ObjectProxyBuilder(this)
                .addMethod(strings[11], StateManager.class.getDeclaredMethod("restoreState", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .addMethod(strings[12], StateManager.class.getDeclaredMethod("notifyConfigCleared"))
                .addMethod(strings[14], StateManager.class.getDeclaredMethod("applyConfigMap", Map.class))
                .bind(sdk.getSyncHub());
        } catch (NoSuchMethodException e) {
            Logger.error(className, strings[13], e);
        }

        setUserId(userId);
    }

    @Override
    public synchronized long getChecksum() {
        // Adler32 over the hashes of enrolled ids and targeted test names, in that order; without
        // a snapshot two empty sets are hashed, so the value is still defined. Every bridge.invoke
        // here passes this value as its second argument.
        Adler32 adler32 = new Adler32();
        Set<Long> enrolledIds = new HashSet<>();
        Set<String> targetedTestNames = new HashSet<>();

        if (snapshot != null) {
            enrolledIds = snapshot.getEnrolledIds();
            targetedTestNames = snapshot.getTargetedTestNames();
        }

        ChecksumUtils.update(adler32, ChecksumUtils.hash(enrolledIds));
        ChecksumUtils.update(adler32, ChecksumUtils.hash(targetedTestNames));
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

    public synchronized void applyOrDeferMetadata(
        Metadata metadata,
        String urlHash,
        String etag,
        ResultsSnapshot results,
        Set<Long> ids,
        EvalContext evaluationContext
    ) {
        // With no preview active the metadata is applied at once; while a preview is active it is
        // only stored in baseState, so a later discardPending finds this entry there and reapplies
        // its metadata with force set.
        if (!hasPendingChanges()) {
            applyMetadata(metadata, urlHash, etag, false, results, ids, evaluationContext);
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        // while pending changes are active, only the base state is updated
        StateEntry deferred = new StateEntry(deviceId, urlHash, etag, sdk.getSettings().getId(), metadata, ids, MiscUtils.getDefaultName(), false);
        baseState.set(deferred);
    }

    public synchronized void loadState(
        ResultsSnapshot results,
        Set<Long> ids,
        EvalContext evaluationContext,
        BaseTask onComplete
    ) {
        // Only runs the load path when the active holder has an entry. Full Metadata is
        // preprocessed and handed to ProcessStateTask together with onComplete; other stored
        // metadata reloads the config from dataStore and is then preprocessed with a ResumeTask.
        // With no entry, a warning is logged and onComplete runs directly.
        boolean debugMode = BaseEvent.debugMode;
        StateEntry current = activeState.current();
        if (current != null) {
            StoredMetadata metadata = current.getMetadata();
            loaded: {
                if (metadata instanceof Metadata) {
                    preprocessStored(metadata, new ProcessStateTask(
                        this, metadata, results, current, ids, evaluationContext, onComplete
                    ));
                    if (!debugMode) {
                        break loaded;
                    }
                }
                // allowThreadDiskWrites returns the previous policy, and the finally block puts it
                // back so the relaxed policy does not outlive this load even if loadConfig throws.
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    Snapshot previous = this.snapshot;
                    snapshot = ConfigLoader.loadConfig(dataStore.load(), sdk);
                    notifySnapshot(previous, snapshot, UpdateType.SYNC);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                preprocessStored(metadata, new ResumeTask(this, onComplete));
            }
            if (!debugMode) {
                return;
            }
        }
        Logger.warn(className, strings[10]);
        onComplete.run();
    }

    /**
     * Drops stored metadata only when the current entry has a strictly higher revision: with
     * current revision 7, a stored revision of 5 returns here, while 7 or 8 is processed.
     */
    synchronized void processStoredMetadata(StoredMetadata metadata, ResultsSnapshot results, StateEntry entry, Set<Long> ids, EvalContext evaluationContext) {
        StateEntry current = getCurrentEntry();
        // a newer state already exists
        if (current != null && current.getMetadata().getRevision() > metadata.getRevision()) {
            return;
        }
        processMetadata((Metadata) metadata, results, entry, ids, evaluationContext);
    }

    public void setUserId(String userId) {
        this.customerId = userId;
    }

    /**
     * New metadata is wrapped in PreprocessMetaDataAsyncTask; the stored path below uses
     * PreprocessMetaDataTask. Both receive a PreprocessorList built from the preprocessors field,
     * and the callers run the task immediately.
     */
    static BaseTask buildPreprocessNewTask(StoredMetadata metadata, PreprocessorList preprocessors, BaseTask onComplete) {
        return new PreprocessMetaDataAsyncTask(preprocessors, onComplete, metadata);
    }

    static BaseTask buildPreprocessStoredTask(StoredMetadata metadata, PreprocessorList preprocessors, BaseTask onComplete) {
        return new PreprocessMetaDataTask(preprocessors, onComplete, metadata);
    }

    private void preprocessNew(StoredMetadata metadata, BaseTask onComplete) {
        buildPreprocessNewTask(metadata, PreprocessorList.of(preprocessors), onComplete).run();
    }

    private void preprocessStored(StoredMetadata metadata, BaseTask onComplete) {
        buildPreprocessStoredTask(metadata, PreprocessorList.of(preprocessors), onComplete).run();
    }

    /**
     * Acts only on the primary sync hub and only while a preview is active. Trace: the first call
     * makes retryCount 1 and resets the active holder; the second makes it 2 and discards the
     * preview, after which hasPendingChanges is false and further calls return early until the
     * next preview.
     */
    void onRetry() {
        if (!sdk.getSyncHub().isPrimary()) {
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

    /**
     * The holder switch, reset, commit and retry counter change happen under the lock; applying to
     * the experiment manager (forced, with an empty URL hash and null etag) and sending the
     * payload over the bridge happen outside it. A RuntimeException from the bridge is logged and
     * recorded instead of propagated.
     */
    public void previewMetadata(Metadata metadata) {
        synchronized (this) {
            retryCount = 0;
            Logger.debug(className, strings[1]);
            activeState = pendingState;
            activeState.reset();
            activeState.commit();
        }

        experimentManager.applyMetadata(metadata, "", null, true);
        try {
            bridge.invoke(
                strings[0],
                getChecksum(),
                new Object[]{JsonConverter.toJavaObject(metadata.getPayload())}
            );
        } catch (RuntimeException e) {
            Logger.warn(className, strings[2], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
    }

    /**
     * Resets the pending holder, switches back to baseState and reads its entry under the lock,
     * then reapplies that entry's metadata outside the lock if it is full Metadata, and tells
     * peers over the bridge with a null payload.
     */
    public void discardPending() {
        StoredMetadata metadata = null;
        StateEntry entry;
        synchronized (this) {
            activeState.reset();
            activeState = baseState;
            entry = activeState.current();
            if (entry != null) {
                metadata = entry.getMetadata();
            }
        }
        if (metadata instanceof Metadata) {
            experimentManager.applyMetadata((Metadata) metadata, entry.getUrlHash(), entry.getEtag(), true);
        }
        bridge.invoke(strings[9], getChecksum(), new Object[]{null});
    }

    /**
     * Reached through the bridge; a null map means the preview is withdrawn. A map that fails to
     * parse is logged and recorded, and nothing is previewed.
     */
    public void applyConfigMap(Map<Object, Object> conf) {
        if (conf == null) {
            discardPending();
            if (!BaseEvent.debugMode) {
                return;
            }
        }
        Metadata metadata = null;
        try {
            metadata = Metadata.fromJson(JsonConverter.toJsonObject(conf), sdk);
        } catch (JSONException e) {
            Logger.warn(className, strings[4], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
        if (metadata != null) {
            previewMetadata(metadata);
        }
    }

    /**
     * Builds the new entry from the current settings id and default name; unless forced, an entry
     * that hasChanged reports as unchanged is only stored, otherwise it is preprocessed and then
     * handled by ProcessNewMetaDataTask with the metadata's revision.
     */
    synchronized void applyMetadata(
        Metadata metadata,
        String urlHash,
        String etag,
        boolean force,
        ResultsSnapshot results,
        Set<Long> ids,
        EvalContext evaluationContext
    ) {
        StateEntry previous = activeState.current();
        StateEntry current = new StateEntry(deviceId, urlHash, etag, sdk.getSettings().getId(), metadata, ids, MiscUtils.getDefaultName(), true);
        // unchanged state is only stored, changed or forced state is processed
        if (!force && !hasChanged(previous, current)) {
            activeState.set(current);
            return;
        }
        int revision = metadata.getRevision();
        preprocessNew(metadata, new ProcessNewMetaDataTask(this, revision, current, metadata, results, ids, evaluationContext));
    }

    /**
     * Converts each Experiment to plain Java objects through its JSON form so it can cross the
     * bridge; the cast assumes toJavaObject returns a Map for a JSON object.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, Experiment> experiments) throws JSONException {
        Map<String, Map<Object, Object>> ret = new HashMap<>();
        for (Map.Entry<String, Experiment> entry : experiments.entrySet()) {
            ret.put(entry.getKey(), (Map<Object, Object>) JsonConverter.toJavaObject(entry.getValue().toJson()));
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return ret;
    }

    /**
     * Inverse of toRawMap for incoming bridge data; a ClassCastException is rethrown as
     * JSONException so restoreState handles malformed input through one catch.
     */
    private Map<String, Experiment> fromRawMap(Map<String, Map<Object, Object>> experiments) throws JSONException {
        Map<String, Experiment> ret = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : experiments.entrySet()) {
            try {
                ret.put(entry.getKey(), Experiment.fromJson(JsonConverter.toJsonObject(entry.getValue()), sdk));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return ret;
    }

    /**
     * Called by peers through the bridge and does not invoke the bridge again. The Snapshot
     * arguments are built before the field is assigned, so a JSONException or ConditionException
     * leaves the previous snapshot in place and sends no notification.
     */
    private synchronized void restoreState(
        Map<Object, Object> entry,
        Map<String, Map<Object, Object>> enrolled, Map<String, Map<Object, Object>> defaults,
        Map<String, Long> experimentIds, Set<Long> enrolledIds, Set<String> targetedTestNames,
        List<Object> updates
    ) {
        try {
            Snapshot previous = snapshot;
            snapshot = new Snapshot(
                StateEntry.fromJson(JsonConverter.toJsonObject(entry), sdk), fromRawMap(enrolled), fromRawMap(defaults),
                experimentIds, enrolledIds, targetedTestNames, TriggerValue.fromJson(JsonConverter.toJsonArray(updates))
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

    /**
     * The local snapshot is replaced and listeners notified before the raw form is sent to peers,
     * so a JSONException during conversion is logged while the local update still stands.
     */
    private synchronized void updateState(
        StateEntry entry, Map<String, Experiment> enrolled,
        Map<String, Experiment> defaults,
        Map<String, Long> experimentIds, Set<Long> enrolledIds, Set<String> targetedTestNames,
        List<TriggerValue> updates
    ) {
        Snapshot previous = this.snapshot;
        snapshot = new Snapshot(entry, enrolled, defaults, experimentIds, enrolledIds, targetedTestNames, updates);
        notifySnapshot(previous, snapshot, UpdateType.SYNC);
        try {
            bridge.invoke(strings[16], getChecksum(), new Object[]{JsonConverter.toJavaObject(entry.getRawMap()), toRawMap(enrolled), toRawMap(defaults), experimentIds, enrolledIds, targetedTestNames, JsonConverter.toList(TriggerValue.toRaw(updates))});
        } catch (JSONException e) {
            Logger.warn(className, strings[17], e);
            sdk.getDispatcher().recordError(EventType.ERROR, e);
        }
    }

    /**
     * Main evaluation pass. The session tracker is updated before the evaluation context is
     * derived so that the context carries the current session, rule sets and revision; the fresh
     * collections are then filled by the visitor chains, and the results are published through
     * updateState and postSnapshot.
     */
    synchronized void processMetadata(
        Metadata metadata, ResultsSnapshot previousResults, StateEntry entry,
        Set<Long> ids, EvalContext evaluationContext
    ) {
        List<ConfigEntry> entries = new ArrayList<>(previousResults.getEntries());

        Map<Long, ConfigEntry> previousVariants = previousResults.getVariantsById();

        sessionTracker.update(metadata.getSessionRules(), evaluationContext);

        evaluationContext = evaluationContext.withSession(sessionTracker.getSession()).withIds(configSets.getRuleSets()).withRevision(metadata.getRevision());

        Map<String, Experiment> enrolled = new HashMap<>();
        Map<String, Experiment> defaults = new HashMap<>();
        Map<String, Long> experimentIds = new HashMap<>();
        Map<Long, ConfigEntry> variants = new HashMap<>();
        Set<Long> enrolledIds = new HashSet<>();
        List<TriggerValue> updates = new ArrayList<>();
        StatsCollector stats = StatsCollector.create();

        // True when any top-level rule fails or evaluates to null; a null rule list counts as
        // matching, so aggregation is not skipped then.
        boolean skipAggregation = !allMatch(metadata.getRules(), evaluationContext);

        // Defaults and aggregate trigger values are only built when no ids are forced.
        if (ids.isEmpty()) {
            buildAggregate(metadata, defaults, experimentIds, updates, evaluationContext, sdk);
        }

        Set<String> targetedTestNames = collectTargetedTestNames(metadata, ids, evaluationContext);

        buildPipeline(metadata, previousVariants, variants, enrolled, enrolledIds, experimentIds, updates, stats, ids, evaluationContext, anonymousId, customerId, sdk);

        for (TriggerRule rule : metadata.getTriggers()) {
            // && binds tighter than ||: a value is added when any filter matches, or when all
            // outcomes match and aggregation is not skipped. With no matching filter, matching
            // outcomes and skipAggregation true, nothing is added.
            if (anyMatches(rule.getFilters(), evaluationContext) || allMatch(rule.getOutcomes(), evaluationContext) && !skipAggregation) {
                updates.add(rule.getValue());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }

        // entries not handled by the pipeline are kept for the next refresh
        for (Map.Entry<Long, ConfigEntry> variant : previousVariants.entrySet()) {
            Long id = variant.getKey();
            // Previous variants missing from the newly built variants map are appended to the
            // carried-over entries list.
            if (!variants.containsKey(id)) {
                entries.add(variant.getValue());
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }

        statsRecorder.record(stats.getStats());
        updateState(entry, enrolled, defaults, experimentIds, enrolledIds, targetedTestNames, updates);
        // The new results pair the variants from this pass with the carried-over entries, and pass
        // -1L as the third value.
        postSnapshot(new ResultsSnapshot(variants, entries, -1L));
        Logger.info(className, strings[5] + targetedTestNames);
        Logger.verbose(className, strings[6]);
    }

    /**
     * A null evaluation counts as no match, and an empty list yields false.
     */
    private static boolean anyMatches(List<RuleCondition> rules, EvalContext evaluationContext) {
        for (RuleCondition condition : rules) {
            Boolean matched = condition.evaluate(evaluationContext);
            if (matched != null && matched) {
                return true;
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return false;
    }

    /**
     * A null or empty list yields true; any null or false evaluation yields false.
     */
    private static boolean allMatch(List<RuleCondition> rules, EvalContext evaluationContext) {
        if (rules == null) {
            return true;
        }
        for (RuleCondition condition : rules) {
            Boolean matched = condition.evaluate(evaluationContext);
            if (matched == null || !matched) {
                return false;
            }
            if (BaseEvent.debugMode) {
                break;
            }
        }
        return true;
    }

    /**
     * The id filter and targeting evaluator are added in front of the collector, so
     * metadata.accept walks the items through both before the collector records the keys it
     * returns.
     */
    private static Set<String> collectTargetedTestNames(Metadata metadata, Set<Long> ids, EvalContext evaluationContext) {
        TargetedTestCollector result = new TargetedTestCollector();
        result.idFilter = new IdSetFilter(ids);
        result.targetingEvaluator = new TargetingEvaluator(evaluationContext);
        AggregateChain filterStack = new AggregateChain(result);
        filterStack.add(result.idFilter);
        filterStack.add(result.targetingEvaluator);
        metadata.accept(filterStack);
        return result.getCollectedKeys();
    }

    /**
     * Builds the bucketing chain with five filters in this order: targeting, forced ids, bucket
     * range, send policy, identity. Its terminal stage is the declined-node skipper wrapping the
     * apply pipeline followed by the send-policy stage. The cross references between stages are
     * only set after construction, so all of them must be assigned before metadata.accept runs.
     */
    private static void buildPipeline(
        Metadata metadata, Map<Long, ConfigEntry> previousVariants,
        Map<Long, ConfigEntry> variants, Map<String, Experiment> enrolled,
        Set<Long> enrolledIds, Map<String, Long> experimentIds, List<TriggerValue> updates,
        StatsCollector stats, Set<Long> forcedIds, EvalContext evaluationContext, String anonymousId, String customerId,
        ScopedTaskRunner sdk
    ) {
        ApplyPipeline applyPipeline = new ApplyPipeline(previousVariants, variants, enrolledIds, enrolled, experimentIds, updates, sdk);
        DeclinedNodeSkipper declinedSkipper = new DeclinedNodeSkipper(null);
        SendPolicyStage sendPolicyStage = new SendPolicyStage(stats);
        ChainStage stages = new ChainStage(declinedSkipper, new ChainStage(applyPipeline, sendPolicyStage));
        TargetingEvaluator evaluator = new TargetingEvaluator(evaluationContext);
        BucketRangeFilter bucketRangeFilter = new BucketRangeFilter();
        SendPolicy sendPolicy = new SendPolicy();
        IdSetFilter idFilter = new IdSetFilter(forcedIds);
        IdentityFilter identityFilter = new IdentityFilter();
        BucketingChain bucketingChain = new BucketingChain(anonymousId, customerId, stages);
        bucketingChain.add(evaluator);
        bucketingChain.add(idFilter);
        bucketingChain.add(bucketRangeFilter);
        bucketingChain.add(sendPolicy);
        bucketingChain.add(identityFilter);

        sendPolicy.bucketRange = bucketRangeFilter;
        sendPolicy.targeting = evaluator;
        sendPolicy.forcedIds = idFilter;
        bucketRangeFilter.chain = bucketingChain;
        declinedSkipper.targetingEvaluator = evaluator;
        declinedSkipper.idFilter = idFilter;
        declinedSkipper.sendPolicy = sendPolicy;
        sendPolicyStage.sendPolicy = sendPolicy;
        applyPipeline.identityFilter = identityFilter;
        applyPipeline.sendPolicy = sendPolicy;

        metadata.accept(bucketingChain);
    }

    /**
     * Fills defaults, experiment ids and trigger values through a chain of the targeting evaluator
     * followed by the default-value filter.
     */
    private static void buildAggregate(Metadata metadata, Map<String, Experiment> defaults, Map<String, Long> experimentIds, List<TriggerValue> updates, EvalContext evaluationContext, ScopedTaskRunner sdk) {
        AggregateStage aggregateChain = new AggregateStage(defaults, experimentIds, updates, sdk);
        aggregateChain.typeAdapter = new DefaultValueFilter();
        aggregateChain.targetingEvaluator = new TargetingEvaluator(evaluationContext);
        metadata.accept(new AggregateChain(aggregateChain).add(aggregateChain.targetingEvaluator).add(aggregateChain.typeAdapter));
    }

    /**
     * An entry counts as changed when there is no previous one, its revision is higher, the
     * previous metadata is not full Metadata, or the URL hash or version differs. Example:
     * previous revision 4 with the same hash and version, current revision 3 or 4, returns false.
     */
    private static boolean hasChanged(StateEntry previous, StateEntry current) {
        if (previous == null) {
            return true;
        }
        if (current.getMetadata().getRevision() > previous.getMetadata().getRevision()) {
            return true;
        }
        if (!(previous.getMetadata() instanceof Metadata)) {
            return true;
        }
        if (!current.getUrlHash().equals(previous.getUrlHash())) {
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

    /**
     * Listener delivery is queued on the main pool first; peers then get a notification carrying
     * only the checksum.
     */
    private synchronized void postSnapshot(ResultsSnapshot results) {
        sdk.getSettings().dispatch(ThreadPools.MAIN, new NotifyResultsDispatchTask(this, results));
        bridge.invoke(
            strings[3],
            getChecksum(),
            new Object[0]
        );
    }

    private synchronized void notifyConfigCleared() {
        sdk.getSettings().dispatch(ThreadPools.MAIN, new NotifyConfigClearedDispatchTask(this));
    }

    private synchronized void notifySnapshot(final Snapshot previous, final Snapshot updated, final UpdateType type) {
        sdk.getSettings().dispatch(ThreadPools.MAIN, new NotifyTransitionTask(this, previous, updated, type));
    }

    /**
     * Identity comparison: true exactly while activeState points at a holder other than baseState,
     * which is pendingState.
     */
    synchronized final boolean hasPendingChanges() {
        return activeState != baseState;
    }

    public synchronized StateEntry getCurrentEntry() {
        return activeState.current();
    }

    /**
     * Returns an empty set rather than null when no snapshot exists yet.
     */
    public synchronized Set<Long> getEnrolledIds() {
        return snapshot != null ? snapshot.getEnrolledIds() : Collections.<Long>emptySet();
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }

    // decodes the string table
    static {
        // The 18 slots cover indexes 0 to 17 used above. Each character is XORed with a key picked
        // by its position modulo 5, cycling through five constants, the length check keeps the
        // do-while off empty arrays, and each result is interned.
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
