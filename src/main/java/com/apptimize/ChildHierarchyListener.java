/*
 * Listens for child changes on a tracked ViewGroup and, through the bridge, posts a
 * RescanChildrenTask for its node to the parent view.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/** Re-scans a tracked ViewGroup's children, on its thread, when a child is added or removed. */
class ChildHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    final ActivityBridge bridge;
    final ViewNode node;

    ChildHierarchyListener(ActivityBridge bridge, ViewNode node) {
        this.bridge = bridge;
        this.node = node;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The added child is not passed on; the task rescans all of the node's children, so adds
        // and removes are handled the same way.
        bridge.postTo(parent, new RescanChildrenTask(this, node));
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        bridge.postTo(parent, new RescanChildrenTask(this, node));
    }
}
