/*
 * Tracks one screen root: it matches the root's descriptor against the rules to get its state, and
 * owns the one view tracker built for the root view. The factories describe the root from an
 * activity, a popup's target with its activity, or an object with a position. applyVersion
 * rematches and refreshes that tracker, while getNodes and addChild report the root plus added
 * sub-screens to the ExperimentManager.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The root tracker of an Activity, a popup (Dialog/PopupWindow) or a ViewPager fragment: owns the root view's tracker. */
public class RootTracker implements ChildContainer {
    /**
     * The view is held weakly, so getRootView returns null once the view is collected.
     */
    private final WeakReference<View> rootView;
    private final AttributeMap rootNode;
    private final List<AttributeMap> extraNodes = new ArrayList<AttributeMap>();
    private MatchList state;
    private final ViewNode child;

    private RootTracker(View rootView, AttributeMap rootNode, MatchList rules, ViewFactory factory) {
        this.rootView = new WeakReference<View>(rootView);
        this.rootNode = rootNode;
        this.state = rules.filter(rootNode, new BindingContext());
        // With no root view there is no child, so toJson returns an empty object and the tree
        // methods do nothing.
        this.child = rootView == null ? null : factory.createChild(rootView, this, 0);
    }

    static RootTracker create(Activity activity, MatchList rules, ViewFactory factory) {
        AttributeMap root = DescriptorFactory.describe(ViewTrackingManager.lookupStrings[2], activity.getClass(), null);
        return new RootTracker(activity.getWindow().getDecorView(), root, rules, factory);
    }

    static RootTracker create(Popup popup, Activity activity, View popupView, MatchList rules, ViewFactory factory) {
        AttributeMap root = DescriptorFactory.describe(ViewTrackingManager.lookupStrings[0], popup.getTarget().getClass(),
                activity.getClass());
        return new RootTracker(popupView, root, rules, factory);
    }

    static RootTracker create(Object object, View view, Integer position, MatchList rules, ViewFactory factory) {
        AttributeMap root = DescriptorFactory.describe(ViewTrackingManager.lookupStrings[1], object.getClass(), null, position);
        return new RootTracker(view, root, rules, factory);
    }

    View getRootView() {
        return rootView.get();
    }

    /** Matches the root against the given rules, then lets the view trackers below re-apply their state. */
    void applyVersion(MatchList rules) {
        // The state is replaced before the child refresh starts.
        state = rules.filter(rootNode, new BindingContext());
        if (child != null) {
            child.onRefresh();
        }
    }

    /** The descriptors of this screen (the root, and the fragments added to it), for the experiment state. */
    List<AttributeMap> getNodes() {
        // getDescriptors builds a new list each call, so appending never alters stored state. The
        // root comes first, then sub-screens in the order they were added.
        List<AttributeMap> nodes = getDescriptors();
        nodes.addAll(extraNodes);
        return nodes;
    }

    /** Adds a sub-screen (a fragment shown in this root) and reports the new screen to the experiment state. */
    void addChild(AttributeMap node, ExperimentManager manager) {
        extraNodes.add(node);
        // Duplicates are not filtered, and the full list is reported each time, so after two
        // additions the manager receives three nodes.
        manager.addEntries(getNodes());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return child == null ? new JSONObject() : child.toJson();
    }

    @Override
    public MatchList getState() {
        return state;
    }

    @Override
    public List<AttributeMap> getDescriptors() {
        List<AttributeMap> result = new ArrayList<AttributeMap>();
        result.add(rootNode);
        return result;
    }

    @Override
    public void collectChildren(Set<ChildContainer> set) {
        if (child != null) {
            // The child enters the set before it is asked to collect its own children.
            set.add(child);
            child.collectChildren(set);
        }
    }

    @Override
    public void updateChildren(boolean result, Set<ChildContainer> active) {
        if (child != null) {
            child.updateChildren(result, active);
        }
    }
}
