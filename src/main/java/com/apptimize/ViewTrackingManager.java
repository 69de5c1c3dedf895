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

    static final String[] lookupStrings;

    static {
        String[] encoded = { "", "", "", "", "", "" };
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            lookupStrings[index] = decodeString(encoded[index]);
        }
        logTag = ViewTrackingManager.class.getSimpleName();
    }

    private PropertyRegistry viewRegistry;
    private ViewEventSource viewEventSource;
    private final TrackerCache<Activity> activityCache;
    final TrackerCache<Object> objectCache;
    TrackerCache<Popup> popupCache;

    final ViewFactory wysiwygManager;
    final ActivityBridge dispatcher;
    final ExperimentManager uiSink;
    Worker contextProvider;

    final boolean restricted;
    MatchList versionCounter;
    private final MetricsRecorder viewWatcher;
    final ReportManager snapshotManager;
    final Map<Object, Boolean> trackedObjects;

    public static boolean debugEnabled;
    // The view tree observers that already carry this manager's layout and scroll listeners.
    private final Map<ViewTreeObserver, Boolean> observedTrees = new WeakHashMap<ViewTreeObserver, Boolean>();
    // The enrolled variants' visual changes last applied (JSON text), so that an unforced refresh can skip them.
    String appliedStyles;

    // Reverses the XOR encoding applied to the lookup strings.
    private static String decodeString(String value) {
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

    public ViewTrackingManager(final ClassLoader classLoader, ActivityLifecycle lifecycle, SyncManager synchroniser,
                               ScopedTaskRunner appInfo, ExperimentManager uiSink, ActivityBridge bridge, Worker context,
                               boolean restricted) {
        boolean z = debugEnabled;
        activityCache = new TrackerCache<>(true);
        objectCache = new TrackerCache<>(true);
        popupCache = new TrackerCache<>(false);
        trackedObjects = new WeakHashMap<Object, Boolean>();
        versionCounter = MatchList.create();
        this.dispatcher = bridge;
        this.contextProvider = context;
        this.uiSink = uiSink;

        this.viewEventSource = new ViewEventSource(bridge, appInfo);
        this.viewEventSource.setListener(new PopupListener(this));
        this.viewRegistry = new PropertyRegistry();

        this.viewWatcher = new MetricsRecorder(this);
        this.wysiwygManager = new ViewFactory(
                classLoader, this.viewRegistry, this.dispatcher, this.viewWatcher, appInfo);
        this.restricted = restricted;

        this.viewRegistry.setListener(this.wysiwygManager);
        initModules(this.viewRegistry, context);
        snapshotManager = new ReportManager(this, synchroniser, appInfo.getConfig(), dispatcher);

        if (lifecycle != null) {
            lifecycle.addHandler(new ActivityEventHandler(this));
        }

        if (synchroniser != null) {
            synchroniser.setHandler(new ServerMessageHandler(this));
        }

        context.register(snapshotManager);

        if(uiSink.getCurrentState() != null) {
            postRefresh(false);
        }

        uiSink.addExperimentListener(new ExperimentListener(this));

        if (DeviceCompat.isForeground()) {
            if (lifecycle != null) {
                lifecycle.addHandler(new ActivityHook(this));
            }

            this.wysiwygManager.getHooker().addListener(new ViewHook(this));
        }

        if (z) {
            BaseTask.debugFlag = !BaseTask.debugFlag;
        }
    }

    private static void initModules(PropertyRegistry registry, Worker context) {
        Resources resources = context.getResources();
        ResourceBindings.register(registry, resources);
        ViewBindings.register(registry, resources, context);
        ButtonBindings.register(registry);
        ScrollViewRegistrar.register(registry);
        TextViewBindings.register(registry);
        ImageBindings.register(registry);
        ListViewBindings.register(registry);
        SeekBarBindings.register(registry);
        ProgressBarBindings.register(registry);
        RatingBarBindings.register(registry);
        NumberPickerHooks.installHooks(registry);
        ActivityBindings.register(registry, context);
    }

    void postRefresh(boolean force) {
        dispatcher.runSafely(new StyleRefreshTask(this, force));
    }

    public JSONArray buildViewData(Activity activity) throws JSONException {
        boolean z = debugEnabled;
        dispatcher.checkActivity(activity);
        dispatcher.checkRunning();

        JSONArray nodes = new JSONArray();
        if (isActivityTracked(activity)) {
            nodes.put(getActivityTracker(activity).toJson());

            for (Listener tracker : popupCache.getAll()) {
                nodes.put(tracker.toJson());
                if (z) {
                    break;
                }
            }
        }

        return nodes;
    }

    Listener getActivityTracker(Activity activity) {
        dispatcher.checkActivity(activity);

        dispatcher.checkRunning();

        Listener result = activityCache.get(activity);
        if (result != null) {
            return result;
        } else {
            result = Listener.create(activity, versionCounter, wysiwygManager);
            activityCache.put(activity, result);
            return result;
        }
    }

    Listener getPopupTracker(Activity activity, Popup popup, View popupView) {
        dispatcher.checkRunning();

        Listener result = popupCache.get(popup);
        if (result != null) {
            return result;
        } else {
            result = Listener.create(popup, activity, popupView, versionCounter, wysiwygManager);
            popupCache.put(popup, result);
            return result;
        }
    }

    Listener getObjectTracker(Object object, View rootView, Integer position)
    {
        dispatcher.checkRunning();

        Listener result = objectCache.get(object);
        if (result != null)
        {
            return result;
        }
        else
        {
            result = Listener.create(object, rootView, position, versionCounter, wysiwygManager);
            objectCache.put(object, result);
            return result;
        }
    }

    final List<AttributeMap> getActivityNodes(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkRunning();

        List<AttributeMap> list = activityCache.lookup(activity);
        if (list != null) {
            return list;
        }

        AttributeMap rootNode = ViewFinder.find(
                lookupStrings[2],
                activity.getClass(),
                null);

        ActivityNodes nodes = new ActivityNodes(this, rootNode);
        activityCache.put(activity, nodes);
        return nodes;
    }

    List<AttributeMap> getPopupNodes(Activity activity, Popup popup) {
        dispatcher.checkRunning();
        List<AttributeMap> list = popupCache.lookup(popup);
        if (list != null) {
            return list;
        }

        Object target = popup.getTarget();
        AttributeMap rootNode = ViewFinder.find(
                lookupStrings[0],
                target.getClass(),
                activity.getClass());

        PopupNodes nodes = new PopupNodes(this, rootNode);
        popupCache.put(popup, nodes);
        return nodes;
    }

    List<AttributeMap> getObjectNodes(Object object, Integer position) {
        dispatcher.checkRunning();
        List<AttributeMap> list = objectCache.lookup(object);
        if (list != null) {
            return list;
        }

        AttributeMap rootNode = ViewFinder.find(
                lookupStrings[1],
                object.getClass(),
                null, position);

        ObjectNodes nodes = new ObjectNodes(this, rootNode);
        objectCache.put(object, nodes);
        return nodes;
    }

    public List<Object> getPopupObjects() {
        boolean z = debugEnabled;
        ArrayList arrayList = new ArrayList();
        for (Popup popup : popupCache.keys()) {
            arrayList.add(popup.getTarget());
            if (z) {
                break;
            }
        }
        return arrayList;
    }

    final List<Listener> getAllTrackers() {
        List<Listener> trackers = new ArrayList<Listener>();
        trackers.addAll(activityCache.getAll());
        trackers.addAll(popupCache.getAll());
        trackers.addAll(objectCache.getAll());
        return trackers;
    }

    final void reload() {
        dispatcher.checkThread();
        postRefresh(true);
    }

    final void postUpdate()
    {
        dispatcher.post(new FlushTask(this));
    }

    void applyExperiments(final Activity activity, JSONObject args)
    {
        dispatcher.checkActivity(activity);
        dispatcher.checkRunning();
        snapshotManager.setVersion(args.optString(lookupStrings[4]));
        try
        {
            JSONArray experiments = args.getJSONArray(lookupStrings[5]);
            List<RuleSet> styles = ExperimentParser.parse(experiments);
            Integer currentVersion = versionCounter.getVersion();
            contextProvider.process(styles, new StylesTask(this, currentVersion, styles));
        }
        catch (JSONException exception)
        {
            Logger.error(logTag, lookupStrings[3], exception);
        }
        snapshotManager.notifyUpdated();
    }

    void applyStyles(JSONObject args) {
        snapshotManager.applyStyles(args);
    }

    void attachListeners(Listener tracker, View rootView) {
        dispatcher.checkRunning();
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver != null && observedTrees.put(viewTreeObserver, Boolean.TRUE) == null) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }

        if (tracker != null) {
            tracker.applyVersion(versionCounter);
        }
        snapshotManager.notifyUpdated();
    }

    /** Attaches the listeners of a newly shown screen and reports the change to the dashboard. */
    void dispatchUiChangeData(Listener tracker, String screen) {
        Logger.debug(logTag, screen);
        if (tracker != null && tracker.getRootView() != null) {
            attachListeners(tracker, tracker.getRootView());
        }
        snapshotManager.notifyUpdated();
    }

    final void refreshViews() {
        snapshotManager.notifyUpdated();
    }

    void handleActivityResume(Activity activity) {
        dispatcher.resumeActivity(activity);
        dispatcher.enqueue(new ActivityCallbacks(this));
    }

    final void onActivityPaused(Activity activity) {
        List<AttributeMap> trackers = activityCache.lookup(activity);
        if (trackers != null) {
            uiSink.removeEvents(trackers);
        }
    }

    final void onActivityStopped(Activity activity) {
        dispatcher.pauseActivity(activity);
    }

    void recordObjectActivity(Object object, Activity activity) {
        trackedObjects.put(object, isActivityTracked(activity));
    }

    void showObjectViews(Object object) {
        List<AttributeMap> trackers = objectCache.lookup(object);
        if (trackers != null) {
            uiSink.update(trackers);
        }
    }

    void hideObjectViews(Object object) {
        List<AttributeMap> trackers = objectCache.lookup(object);
        if (trackers != null) {
            uiSink.removeEvents(trackers);
        }
    }

    final void trackObjectView(Object object, View view, Integer position) {
        dispatcher.post(new FragmentUpdateTask(this, object, view, position));
    }

    void attachPopupListeners(Popup popup, View rootView) {
        dispatcher.enqueue(new PopupActivityCallback(this, popup, rootView));
    }

    void dismissPopup(Popup popup) {
        List<AttributeMap> trackers = popupCache.lookup(popup);
        if (trackers != null) {
            uiSink.removeEvents(trackers);
        }

        dispatcher.enqueue(new PopupDismissTask(this, popup));
    }

    final boolean isActivityTracked(Activity activity) {
        return !restricted || AppEnvironment.isExplicitlyEnabled(activity);
    }
}
