/*
 * Both data-set notifications post a new NodeRefreshTask through the bridge to the view instead of
 * refreshing at once, so the refresh runs on the view's thread. Two notifications in a row post
 * two tasks.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/** Refreshes an AdapterView's tracker, on the view's thread, after its adapter's data change. */
class AdapterViewCallbacks extends DataSetObserver {
    final ActivityBridge bridge;
    final View view;
    final AdapterViewNode node;

    AdapterViewCallbacks(ActivityBridge bridge, View view, AdapterViewNode node) {
        this.bridge = bridge;
        this.view = view;
        this.node = node;
    }

    @Override
    public void onChanged() {
        bridge.postTo(view, new NodeRefreshTask(this, node));
    }

    @Override
    public void onInvalidated() {
        bridge.postTo(view, new NodeRefreshTask(this, node));
    }
}
