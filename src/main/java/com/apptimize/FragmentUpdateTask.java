/*
 * Task that refreshes tracking for a fragment with a given root view. It first evicts the fragment
 * from the manager's object cache. It then either attaches listeners through an object tracker for
 * the fragment, or builds the fragment's nodes and attaches listeners with a null tracker.
 */
package com.apptimize;

import android.view.View;

class FragmentUpdateTask extends BaseTask {
    final ViewTrackingManager manager;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentUpdateTask(
            ViewTrackingManager manager,
            Object fragment,
            View root,
            Integer pageAdapterPosition) {
        this.manager = manager;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        manager.objectCache.remove(fragment);
        Boolean isFragmentTracked = manager.trackedObjects.get(fragment);
        // A missing map entry counts as untracked, so in restricted mode only fragments mapped to
        // true take the tracker path.
        if(!manager.restricted||(isFragmentTracked!=null&&isFragmentTracked)) {
            manager.attachListeners(manager.getObjectTracker(fragment, root, pageAdapterPosition), root);
            // When debugEnabled is set, control falls through, and the node-building path also
            // runs after the tracker path.
            if (!ViewTrackingManager.debugEnabled) {
                return;
            }
        }
        manager.getObjectNodes(fragment, pageAdapterPosition);
        manager.attachListeners(null, root);
    }

}
