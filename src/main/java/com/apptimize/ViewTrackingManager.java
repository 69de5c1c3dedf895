/*
 * Keeps one RootTracker or node list for each activity, popup and other tracked object, each kind
 * in its own cache, and feeds their nodes to the experiment manager as screens appear and
 * disappear. The constructor wires lifecycle, sync, popup and hook events to small callback
 * classes that call back into this manager; many of them are queued or posted through the bridge.
 * The visual-change rules live in the shared rules list. applyExperiments hands newly parsed
 * styles to the worker, and attachListeners reapplies the rules to a tracker when its root view is
 * attached. Restricted mode limits full tracking to activities that are explicitly enabled.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTrackingManager {
    static final String logTag;

    /**
     * Constants chosen by index in the describe calls, JSON lookups and the error log below; each
     * one is decoded once at class load.
     */
    static final String[] lookupStrings;

    static {
        String[] encoded = { "", "", "", "", "", "" };
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            lookupStrings[index] = decodeString(encoded[index]);
        }
        logTag = ViewTrackingManager.class.getSimpleName();
    }

    private PropertyRegistry propertyRegistry;
    private ViewEventSource viewEventSource;
    /**
     * Each cache holds both forms per key: get and put with a RootTracker for trackers, and lookup
     * and put with a node list for node lists.
     */
    private final TrackerCache<Activity> activityCache;
    final TrackerCache<Object> objectCache;
    TrackerCache<Popup> popupCache;

    final ViewFactory viewFactory;
    final ActivityBridge bridge;
    final ExperimentManager experimentManager;
    Worker worker;

    final boolean restricted;
    MatchList rules;
    private final MetricsRecorder metricsRecorder;
    final ReportManager reportManager;
    /**
     * Weak keys, so recording an object here does not keep it alive; the value is whether its
     * activity was tracked when recordObjectActivity ran.
     */
    final Map<Object, Boolean> trackedObjects;

    public static boolean debugEnabled;
    // The view tree observers that already carry this manager's layout and scroll listeners.
    private final Map<ViewTreeObserver, Boolean> observedTrees = new WeakHashMap<ViewTreeObserver, Boolean>();
    // The enrolled variants' visual changes last applied (JSON text), so that an unforced refresh can skip them.
    String appliedStyles;

    // Reverses the XOR encoding applied to the lookup strings.
    private static String decodeString(String value) {
        // The key is chosen by index mod 5, so characters 0, 5 and 10 share one key and index 7
        // uses the case 2 key. Interning lets equal results share one instance.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ViewTrackingManager(final ClassLoader classLoader, ActivityLifecycle lifecycle, SyncManager syncManager,
                               ScopedTaskRunner runtime, ExperimentManager experimentManager, ActivityBridge bridge,
                               Worker worker, boolean restricted) {
        boolean debug = debugEnabled;
        activityCache = new TrackerCache<>(true);
        objectCache = new TrackerCache<>(true);
        popupCache = new TrackerCache<>(false);
        trackedObjects = new WeakHashMap<Object, Boolean>();
        rules = MatchList.create();
        this.bridge = bridge;
        this.worker = worker;
        this.experimentManager = experimentManager;

        // The event source reports shown and dismissed popups to a PopupListener that calls back
        // into this manager.
        this.viewEventSource = new ViewEventSource(bridge, runtime);
        this.viewEventSource.setListener(new PopupListener(this));
        this.propertyRegistry = new PropertyRegistry();

        this.metricsRecorder = new MetricsRecorder(this);
        this.viewFactory = new ViewFactory(
                classLoader, this.propertyRegistry, this.bridge, this.metricsRecorder, runtime);
        this.restricted = restricted;

        this.propertyRegistry.setListener(this.viewFactory);
        initModules(this.propertyRegistry, worker);
        reportManager = new ReportManager(this, syncManager, runtime.getSettings(), bridge);

        // lifecycle and syncManager may be null; without them no activity events or server
        // commands are routed to this manager.
        if (lifecycle != null) {
            lifecycle.addHandler(new ActivityEventHandler(this));
        }

        if (syncManager != null) {
            syncManager.setHandler(new ServerMessageHandler(this));
        }

        worker.register(reportManager);

        // If the experiment manager already holds a state, an unforced style refresh is posted at
        // once rather than waiting for the experiment listener registered below.
        if(experimentManager.getCurrentState() != null) {
            postRefresh(false);
        }

        experimentManager.addExperimentListener(new ExperimentListener(this));

        // Fragment lifecycle and view hooks are registered only when HookEngine reports that
        // hooking is available.
        if (HookEngine.isHookingAvailable()) {
            if (lifecycle != null) {
                lifecycle.addHandler(new FragmentLifecycleHook(this));
            }

            this.viewFactory.getHooker().addListener(new ViewHook(this));
        }

        if (debug) {
            BaseTask.debugFlag = !BaseTask.debugFlag;
        }
    }

    /**
     * Registers the property bindings for each view family; some bindings need the worker's
     * Resources, and some need the worker itself.
     */
    private static void initModules(PropertyRegistry registry, Worker worker) {
        Resources resources = worker.getResources();
        ResourceBindings.register(registry, resources);
        ViewBindings.register(registry, resources, worker);
        ButtonBindings.register(registry);
        ScrollViewRegistrar.register(registry);
        TextViewBindings.register(registry);
        ImageBindings.register(registry);
        ListViewBindings.register(registry);
        SeekBarBindings.register(registry);
        ProgressBarBindings.register(registry);
        RatingBarBindings.register(registry);
        NumberPickerBindings.register(registry);
        ActivityBindings.register(registry, worker);
    }

    /**
     * force is true when called from reload and false when called from the constructor.
     */
    void postRefresh(boolean force) {
        bridge.runSafely(new StyleRefreshTask(this, force));
    }

    /**
     * Returns the activity tracker's JSON followed by the popup trackers' JSON. When the manager
     * is restricted and the activity is not enabled, the array is empty.
     */
    public JSONArray buildViewData(Activity activity) throws JSONException {
        boolean debug = debugEnabled;
        bridge.checkActivity(activity);
        bridge.checkRunning();

        JSONArray nodes = new JSONArray();
        if (isActivityTracked(activity)) {
            nodes.put(getActivityTracker(activity).toJson());

            for (RootTracker tracker : popupCache.getAll()) {
                nodes.put(tracker.toJson());
                if (debug) {
                    break;
                }
            }
        }

        return nodes;
    }

    /**
     * Lazily creates and caches one RootTracker per activity from the current rules, so repeated
     * calls with the same activity return the same tracker; later rule changes reach it through
     * applyVersion.
     */
    RootTracker getActivityTracker(Activity activity) {
        bridge.checkActivity(activity);

        bridge.checkRunning();

        RootTracker result = activityCache.get(activity);
        if (result != null) {
            return result;
        } else {
            result = RootTracker.create(activity, rules, viewFactory);
            activityCache.put(activity, result);
            return result;
        }
    }

    /**
     * Same get-or-create pattern keyed by popup; unlike the activity variant it runs no activity
     * check first.
     */
    RootTracker getPopupTracker(Activity activity, Popup popup, View popupView) {
        bridge.checkRunning();

        RootTracker result = popupCache.get(popup);
        if (result != null) {
            return result;
        } else {
            result = RootTracker.create(popup, activity, popupView, rules, viewFactory);
            popupCache.put(popup, result);
            return result;
        }
    }

    /**
     * rootView and position are used only when the tracker is first created. A later call for the
     * same object with another position returns the cached tracker unchanged.
     */
    RootTracker getObjectTracker(Object object, View rootView, Integer position)
    {
        bridge.checkRunning();

        RootTracker result = objectCache.get(object);
        if (result != null)
        {
            return result;
        }
        else
        {
            result = RootTracker.create(object, rootView, position, rules, viewFactory);
            objectCache.put(object, result);
            return result;
        }
    }

    /**
     * Node-list form of the activity cache: the root descriptor is built from a lookup constant
     * and the activity class with a null second class, wrapped in ActivityNodes and cached under
     * the activity.
     */
    final List<AttributeMap> getActivityNodes(Activity activity) {
        bridge.checkActivity(activity);
        bridge.checkRunning();

        List<AttributeMap> list = activityCache.lookup(activity);
        if (list != null) {
            return list;
        }

        AttributeMap rootNode = DescriptorFactory.describe(
                lookupStrings[2],
                activity.getClass(),
                null);

        ActivityNodes nodes = new ActivityNodes(this, rootNode);
        activityCache.put(activity, nodes);
        return nodes;
    }

    /**
     * Describes the popup by its target's class, with the activity's class as the second argument.
     * popup.getTarget() must not be null here, or getClass throws.
     */
    List<AttributeMap> getPopupNodes(Activity activity, Popup popup) {
        bridge.checkRunning();
        List<AttributeMap> list = popupCache.lookup(popup);
        if (list != null) {
            return list;
        }

        Object target = popup.getTarget();
        AttributeMap rootNode = DescriptorFactory.describe(
                lookupStrings[0],
                target.getClass(),
                activity.getClass());

        PopupNodes nodes = new PopupNodes(this, rootNode);
        popupCache.put(popup, nodes);
        return nodes;
    }

    /**
     * As with getObjectTracker, position matters only on the first call for a given object.
     */
    List<AttributeMap> getObjectNodes(Object object, Integer position) {
        bridge.checkRunning();
        List<AttributeMap> list = objectCache.lookup(object);
        if (list != null) {
            return list;
        }

        AttributeMap rootNode = DescriptorFactory.describe(
                lookupStrings[1],
                object.getClass(),
                null, position);

        FragmentNodes nodes = new FragmentNodes(this, rootNode);
        objectCache.put(object, nodes);
        return nodes;
    }

    /**
     * Collects the targets of the cached popups into a new list that the caller owns.
     */
    public List<Object> getPopupObjects() {
        boolean debug = debugEnabled;
        List<Object> targets = new ArrayList<Object>();
        for (Popup popup : popupCache.keys()) {
            targets.add(popup.getTarget());
            if (debug) {
                break;
            }
        }
        return targets;
    }

    /**
     * Builds a new list in a fixed order: activity trackers, then popup trackers, then object
     * trackers. StyleUpdateCallback walks it to apply merged rules.
     */
    final List<RootTracker> getAllTrackers() {
        List<RootTracker> trackers = new ArrayList<RootTracker>();
        trackers.addAll(activityCache.getAll());
        trackers.addAll(popupCache.getAll());
        trackers.addAll(objectCache.getAll());
        return trackers;
    }

    /**
     * Checks the thread through the bridge, then posts a forced refresh so that styles matching
     * appliedStyles are applied again.
     */
    final void reload() {
        bridge.checkThread();
        postRefresh(true);
    }

    /**
     * Used by both requestCommand and refresh in ServerMessageHandler.
     */
    final void postUpdate()
    {
        bridge.post(new ViewReloadTask(this));
    }

    /**
     * optString returns a default instead of throwing when the version key is absent. If the
     * experiments entry is missing or is not an array, the error is logged and the styles step is
     * skipped, but notifyUpdated still runs.
     */
    void applyExperiments(final Activity activity, JSONObject args)
    {
        bridge.checkActivity(activity);
        bridge.checkRunning();
        reportManager.setVersion(args.optString(lookupStrings[4]));
        try
        {
            JSONArray experiments = args.getJSONArray(lookupStrings[5]);
            List<RuleSet> styles = VisualChangeParser.parse(experiments);
            // Captured before the worker runs, so StyleUpdateCallback can discard these styles if
            // the rules change version in the meantime.
            Integer currentVersion = rules.getVersion();
            worker.process(styles, new StylesTask(this, currentVersion, styles));
        }
        catch (JSONException exception)
        {
            Logger.error(logTag, lookupStrings[3], exception);
        }
        reportManager.notifyUpdated();
    }

    void setEditorMetadata(JSONObject args) {
        reportManager.setEditorMetadata(args);
    }

    void attachListeners(RootTracker tracker, View rootView) {
        bridge.checkRunning();
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // put returns null only the first time an observer is seen, so each ViewTreeObserver gets
        // exactly one layout listener and one scroll listener however often its views are
        // attached.
        if (viewTreeObserver != null && observedTrees.put(viewTreeObserver, Boolean.TRUE) == null) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }

        // A null tracker, as passed from the untracked popup path, skips applying rules but still
        // notifies the report manager.
        if (tracker != null) {
            tracker.applyVersion(rules);
        }
        reportManager.notifyUpdated();
    }

    /** Attaches the listeners of a newly shown screen and reports the change to the dashboard. */
    void dispatchUiChangeData(RootTracker tracker, String screen) {
        Logger.debug(logTag, screen);
        // Without a tracker or root view nothing is attached, but the report is still notified.
        // With both, notifyUpdated runs twice, once inside attachListeners.
        if (tracker != null && tracker.getRootView() != null) {
            attachListeners(tracker, tracker.getRootView());
        }
        reportManager.notifyUpdated();
    }

    final void refreshViews() {
        reportManager.notifyUpdated();
    }

    void handleActivityResume(Activity activity) {
        bridge.resumeActivity(activity);
        bridge.enqueue(new ScreenSnapshotCallback(this));
    }

    /**
     * If no node list is cached for the activity, nothing is removed.
     */
    final void onActivityPaused(Activity activity) {
        List<AttributeMap> nodes = activityCache.lookup(activity);
        if (nodes != null) {
            experimentManager.removeEntries(nodes);
        }
    }

    final void onActivityStopped(Activity activity) {
        bridge.pauseActivity(activity);
    }

    /**
     * Stores the tracking decision as it stands at call time; later changes to the activity's
     * enablement are not reflected here.
     */
    void recordObjectActivity(Object object, Activity activity) {
        trackedObjects.put(object, isActivityTracked(activity));
    }

    /**
     * Show and hide add or remove the object's cached node list as experiment entries; objects
     * with no cached node list are ignored.
     */
    void showObjectViews(Object object) {
        List<AttributeMap> nodes = objectCache.lookup(object);
        if (nodes != null) {
            experimentManager.addEntries(nodes);
        }
    }

    void hideObjectViews(Object object) {
        List<AttributeMap> nodes = objectCache.lookup(object);
        if (nodes != null) {
            experimentManager.removeEntries(nodes);
        }
    }

    /**
     * Defers the work to a FragmentUpdateTask posted on the bridge instead of doing it inline.
     */
    final void trackObjectView(Object object, View view, Integer position) {
        bridge.post(new FragmentUpdateTask(this, object, view, position));
    }

    /**
     * Queues the callback instead of running it, so node registration happens when the bridge runs
     * its activity callbacks, not inside the popup event.
     */
    void attachPopupListeners(Popup popup, View rootView) {
        bridge.enqueue(new PopupActivityCallback(this, popup, rootView));
    }

    /**
     * Entries are removed from the experiment manager immediately, while the PopupDismissTask is
     * only queued on the bridge.
     */
    void dismissPopup(Popup popup) {
        List<AttributeMap> nodes = popupCache.lookup(popup);
        if (nodes != null) {
            experimentManager.removeEntries(nodes);
        }

        bridge.enqueue(new PopupDismissTask(this, popup));
    }

    /**
     * Unrestricted managers track every activity. With restricted set, an activity that
     * AppEnvironment does not report as explicitly enabled gives false.
     */
    final boolean isActivityTracked(Activity activity) {
        return !restricted || AppEnvironment.isExplicitlyEnabled(activity);
    }
}
