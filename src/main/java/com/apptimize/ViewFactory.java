/*
 * Keeps one ViewNode per View in a WeakHashMap and reuses it when the view turns up again under a
 * new parent. New trackers are hooked and started, and property-set callbacks are routed to the
 * view's tracker. Trackers get this factory, whose getters expose the registry, bridge, recorder
 * and hooker.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/** Creates and reuses the view trackers, and routes hooked setter calls to the tracker of the view. */
class ViewFactory implements PropertyListener {
    private final PropertyRegistry registry;
    private final ActivityBridge bridge;
    private final MetricsRecorder recorder;
    private final ViewHooker hooker;
    private final Map<View, ViewNode> trackers = new WeakHashMap<View, ViewNode>();

    ViewFactory(ClassLoader classLoader, PropertyRegistry registry, ActivityBridge bridge, MetricsRecorder recorder,
                ScopedTaskRunner runtime) {
        this.registry = registry;
        this.bridge = bridge;
        this.recorder = recorder;
        this.hooker = new ViewHooker(new SdkContext(bridge), classLoader, runtime);
    }

    PropertyRegistry getRegistry() {
        return registry;
    }

    ActivityBridge getBridge() {
        return bridge;
    }

    MetricsRecorder getRecorder() {
        return recorder;
    }

    ViewHooker getHooker() {
        return hooker;
    }

    /**
     * Only null is refused; every non-null view is trackable.
     */
    boolean isTrackable(View view) {
        return view != null;
    }

    /** Returns the tracker of the view, moved under the given parent, or a new started one. */
    ViewNode createChild(View view, ChildContainer parent, int index) {
        ViewNode tracker = trackers.get(view);
        // A known view is moved rather than rebuilt, so it is not hooked or started twice.
        if (tracker != null) {
            tracker.setParent(parent, index);
            return tracker;
        }
        // AdapterViews get their own node type and no hierarchy listener.
        tracker = view instanceof AdapterView ? new AdapterViewNode((AdapterView<?>) view, parent, index, this)
                : new ViewTracker(view, parent, index, this);
        // Stored before hookView and onStart, so any onPropertySet for this view from then on
        // finds the tracker.
        trackers.put(view, tracker);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            // a child added or removed re-scans the children; a view that left gets its originals back
            ((ViewGroup) view).setOnHierarchyChangeListener(new ChildHierarchyListener(bridge, tracker));
        }
        hooker.hookView(view);
        tracker.onStart();
        return tracker;
    }

    @Override
    public void onPropertySet(Object target, ViewProperty<?, ?, ?> property, Method method) {
        // Non-View targets and views without a tracker are ignored.
        ViewNode tracker = target instanceof View ? trackers.get(target) : null;
        if (tracker != null) {
            tracker.onPropertySet(property, method);
        }
    }
}
