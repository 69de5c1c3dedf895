/*
 * Tracks one Android View as a node in a tree of ViewNodes. Its MatchList state comes from
 * matching the view's descriptor against the parent's state. When that state changes, the tracker
 * refreshes its children, counts tracking entries, keeps the action rules and posts a task that
 * applies property values. Values bound per property are kept so they can be restored when the
 * node leaves the active tree, and property-set callbacks feed back into a refresh. onStart must
 * run before children exist. onPause freezes parent changes and non-forced updates. onStop and
 * onValuesApplied enroll action rules by type. toJson serialises the view and its subtree.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Track a view along with its children. */
public class ViewTracker implements ViewNode {
    static final String TAG = ViewTracker.class.getSimpleName();
    private static final String[] strings;
    /**
     * A weak reference lets the view be collected; every method that needs the view checks for
     * null and returns early or with an empty result.
     */
    private final WeakReference<View> viewRef;
    private ChildContainer parent;
    private Integer index;
    /**
     * Bound value per property; buildState hands this map to BindingContext, applyValues reports
     * from it, and restoreValuesExcept writes it back onto the view.
     */
    Map<ViewProperty<?, ?, ?>, Object> boundValues;
    final PropertyRegistry registry;
    private final ActivityBridge bridge;
    private final ViewFactory factory;
    private final MetricsRecorder recorder;
    MatchList state;
    private Integer stateIndex = null;
    private List<ViewNode> children;
    private List<MetricRecord> actionRules = new ArrayList<>();
    /**
     * Set only by onPause, and no method here clears it; it blocks parent changes and non-forced
     * updateChildren.
     */
    private boolean paused = false;
    /**
     * True while restoreValuesExcept writes to the view, so onPropertySet ignores callbacks caused
     * by those writes.
     */
    boolean applying = false;
    /**
     * Properties whose onPropertySet is running, which stops re-entry for the same property.
     */
    private Set<ViewProperty<?, ?, ?>> inProgress = new HashSet<>();

    /** Construct a ViewTracker with a view, ChildContainer, Integer, and a ViewFactory object. */
    public ViewTracker( View view, ChildContainer parent, Integer index, ViewFactory factory ) {
        viewRef = new WeakReference<>( view );
        this.parent = parent;
        this.index = index;
        boundValues = new HashMap<>();
        this.factory = factory;
        this.registry = factory.getRegistry();
        bridge = factory.getBridge();
        recorder = factory.getRecorder();
        children = new ArrayList<>();
        // Starts with an empty state and no children until onStart.
        this.state = MatchList.create();
    }

    /**
     * Set the state on start.
     */
    @Override
    public void onStart() {
        // Refreshing first works on the still-empty child list, and children are then discovered
        // against the new state.
        onRefresh();
        this.children = findChildren();
    }

    /**
     * Change the parent ...
     * @param newParent the ChildContainer
     * @param newIndex the Integer
     */
    @Override
    public void setParent( ChildContainer newParent, Integer newIndex ) {
        // While paused the old parent and index are kept, but the state is still rebuilt below.
        if (!paused) {
            parent = newParent;
            index = newIndex;
        }
        onRefresh();
    }

    @Override
    public void onPause() {
        paused = true;
    }

    private MatchList buildState() {
        View view = viewRef.get();
        if (view == null) {
            return MatchList.create();
        }
        // A node's state comes from its parent's state, so refreshes must flow from the root
        // downward.
        return parent.getState().match( describe( view ), new BindingContext( registry, view, boundValues ) );
    }

    /**
     * Set the state using the build state method.
     */
    @Override
    public void onRefresh() {
        applyState( buildState() );
    }

    private void applyState( MatchList newState ) {
        // Skipped only when both old and new states are empty; a non-empty state that matches
        // again is still reapplied and counted.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }
        // This logs before the assignment, so the entry count shown is the old state's.
        DebugLogger.logKeyValue(strings[14] + index + strings[16] + state.getTrackingEntries().size(), viewRef.get());
        state = newState;

        // Children refresh after the assignment because their buildState reads this node's
        // getState.
        for (ViewNode child: children) {
            child.onRefresh();
        }

        for (TrackingEntry entry: state.getTrackingEntries()) {
            DebugLogger.logKeyValue(strings[15], entry);
            recorder.incrementCounter( entry.getName() );
        }

        // Copies the action rules from the latest state; onStop and onValuesApplied read this
        // copy.
        actionRules = new ArrayList<MetricRecord>(state.getActionRules());
        postApplyTask();
        stateIndex = newState.getFirstGeneration();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<ViewNode> findChildren() {
        List<ViewNode> result = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return result;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The index given to each child is its position in the group, skipped views included;
            // if only children 0 and 2 are trackable, they get indices 0 and 2.
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                if (factory.isTrackable( group.getChildAt( i ) )) {
                    result.add( factory.createChild( group.getChildAt( i ), this, i ) );
                }
            }
        }
        return result;
    }

    @Override
    public void rescanChildren() {
        // Old children are checked against every node of the new subtree; any old node not in that
        // set restores its bound values.
        List<ViewNode> previousChildren = children;
        children = findChildren();
        Set<ChildContainer> active = new HashSet<>();
        collectChildren( active );

        for (ViewNode child: previousChildren) {
            child.updateChildren( false, active );
        }
    }

    /** Get all the children. */
    @Override
    public void collectChildren( Set<ChildContainer> set ) {
        // Depth-first walk that adds all descendants but not this node itself.
        for (ViewNode child: children) {
            set.add( child );
            child.collectChildren( set );
        }
    }

    private JSONObject buildJson() throws JSONException {
        this.bridge.checkRunning();

        final View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        // properties
        JSONObject result = describeView( view );

        final JSONArray properties = registry.collectProperties( view );
        // Fills each property's output value before the empty check, so the warning reflects what
        // the registry found.
        applyValues( view, properties );
        if (properties.length() == 0) {
            Logger.warn( TAG, strings[24] + view.getClass()
                    .getName() );
        }

        // children
        JSONArray childArray = new JSONArray();
        for (ChildContainer child: children) {
            childArray.put( child.toJson() );
        }
        result.put( strings[25], childArray );
        result.put( strings[23], properties );

        return result;
    }

    private void applyValues( final View view, final JSONArray properties ) throws JSONException {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject json = properties.getJSONObject( i );
            ViewProperty<?, ?, ?> property = registry.find( view, json.getString( strings[18] ) );
            // containsKey, rather than a null test on get, lets a bound null still take priority
            // over the registry's value.
            Object override = boundValues.containsKey( property ) ? boundValues.get( property ) : json.get( strings[20] );
            json.put( strings[19], override );
        }
    }

    /** Get the MatchList. */
    @Override
    public MatchList getState() {
        return state;
    }

    /** Get the descriptors of the view and its ancestors. */
    @Override
    public List<AttributeMap> getDescriptors() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // Appends to the list the parent returns, so the path runs from the root down to this
        // view.
        List<AttributeMap> result = parent.getDescriptors();
        result.add( describe( view ) );
        return result;
    }

    /** Build the descriptor for the given view. */
    protected AttributeMap describe( View view ) {
        // The class and the sibling index together describe the view, so same-class siblings
        // differ only by index.
        return DescriptorFactory.describe( strings[0], view.getClass(), null, index );
    }

    private JSONObject describeView( View view ) throws JSONException {
        // Left and top are shifted by the offset ActivityUtils gives; width and height are written
        // unchanged.
        Point offset = ActivityUtils.getOffset( view );

        JSONObject result = new JSONObject();

        result.put( strings[4], view.getLeft() + offset.x );
        result.put( strings[9], view.getClass().getName() );
        result.put( strings[10], AttributeMap.toJsonArray( getDescriptors() ) );
        result.put( strings[3], getClickableFlags( view ) );
        result.put( strings[6], wrapView( view ) );
        result.put( strings[7], view.getWidth() );
        result.put( strings[8], view.getTop() + offset.y );
        result.put( strings[11], view.getHeight() );
        result.put( strings[12], ActivityUtils.isVisible( view ) );

        // Clip-children is reported only for ViewGroups on API 18 (JELLY_BEAN_MR2) or higher.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.put( strings[5], ViewGroupUtils.getClipChildren( (ViewGroup) view ) );
        }
        return result;
    }

    private JSONObject wrapView( View view ) throws JSONException {
        return new ViewDescriptor( this, view );
    }

    /** Is the view clickable? */
    protected JSONArray getClickableFlags( View view ) {
        JSONArray result = new JSONArray();
        // One flag when the view is clickable, otherwise an empty array.
        if (view.isClickable()) {
            result.put( strings[2] );
        }
        return result;
    }

    /** Update the children. */
    @Override
    public void updateChildren( boolean force, Set<ChildContainer> active ) {
        // force overrides pause only for this node; children are always called with force false.
        if (!paused || force) {
            // A node missing from the active set is no longer in the tree, so its bound values are
            // put back.
            if (!active.contains( this )) {
                restoreValues();
            }

            for (ViewNode child: children) {
                child.updateChildren( false, active );
            }
        }
    }

    private void restoreValues() {
        // An empty exclusion set restores every binding.
        restoreValuesExcept( Collections.<ViewProperty>emptySet() );
    }

    void restoreValuesExcept( Collection<ViewProperty> keys ) {
        bridge.checkThread();

        // iterate over all previously applied keys
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The previous flag is saved and put back in finally, so nested calls do not clear an
        // outer caller's guard.
        final boolean wasApplying = this.applying;
        this.applying = true;

        try {
            if (!boundValues.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> binding: boundValues.entrySet()) {
                    ViewProperty key = binding.getKey();

                    if (keys.contains( key )) {
                        continue;
                    }

                    // If reading the current value fails, isEqual stays false and the stored value
                    // is written anyway.
                    boolean isEqual = false;
                    try {
                        isEqual = JsonConverter.jsonEquals( key.getValue( view ), binding.getValue() );
                    } catch (PropertyAccessException e) {
                        Logger.warn(TAG, strings[22] + key.getName(), e);
                    } catch (JSONException e) {
                        Logger.warn(TAG, strings[21] + key.getName(), e);
                    }

                    // only try to set the value if new is changed from previously stored
                    if (!isEqual) {
                        key.setValue( view, binding.getValue() );
                    }
                }
            }
        } finally {
            this.applying = wasApplying;
        }
    }

    private void refreshBinding( final ViewProperty property ) {
        // Runs only on the main thread and throws otherwise.
        if (!AppEnvironment.isOnMainThread()) {
            throw new IllegalStateException( strings[13] );
        }

        // Only properties that already have a stored binding are refreshed.
        if (!boundValues.containsKey( property )) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        bridge.runSafely( new PropertyValueTask( this, property, view ) );
    }

    private void postApplyTask() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        this.bridge.postTo( view, new PropertyApplyTask( this, view ) );
    }

    /**
     * Bind the view with the Method and ViewProperty.
     * @param property the ViewProperty
     * @param method the Method
     */
    @Override
    public void onPropertySet( ViewProperty property, Method method ) {
        // Ignores callbacks caused by this tracker's own writes and repeat calls for a property
        // already being handled.
        if (applying || inProgress.contains( property )) {
            return;
        }
        try {
            inProgress.add( property );
            if (Features.debugEnabled) {
                DebugLogger.logKeyValue( property.getName(), method );
            }
            refreshBinding( property );
            // Runs after the binding refresh so matching sees the updated bindings.
            onRefresh();
        } finally {
            inProgress.remove( property );
        }
    }

    /** Get the View reference. */
    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void onStop() {
        // Enrolls action rules whose type is entry 17; onValuesApplied does the same for entry 1.
        // Both use the rules from the last applied state.
        for (MetricRecord record: actionRules) {
            if (record.getType().equals( strings[17] )) {
                recorder.enrollById( record.getValue() );
            }
        }
    }

    @Override
    public void onValuesApplied() {
        for (MetricRecord record: actionRules) {
            if (record.getType().equals( strings[1] )) {
                recorder.enrollById( record.getValue() );
            }
        }
    }


    static {
        // XOR-masked string table
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Same position-modulo-5 XOR scheme as the other table, with a different five-character
        // mask.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            // Empty entries are stored directly, because the do-while would otherwise index
            // chars[0].
            if (chars.length == 0) { decoded[i] = ""; continue; }
            int k = 0;
            do {
                char key;
                switch (k % 5) {
                case 0:
                    key = 'Q';
                    break;
                case 1:
                    key = '\003';
                    break;
                case 2:
                    key = 'Y';
                    break;
                case 3:
                    key = '\002';
                    break;
                default:
                    key = 'F';
                    break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < chars.length);
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }
}
