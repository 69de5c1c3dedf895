package com.apptimize;

import android.view.View;

class FragmentUpdateTask extends BaseTask {
    final ViewTrackingManager viewTrackingManager;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentUpdateTask(
            ViewTrackingManager viewTrackingManager,
            Object fragment,
            View root,
            Integer pageAdapterPosition) {
        this.viewTrackingManager = viewTrackingManager;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        viewTrackingManager.objectCache.remove(fragment);
        Boolean isFragmentTracked = viewTrackingManager.trackedObjects.get(fragment);
        if(!viewTrackingManager.restricted||(isFragmentTracked!=null&&isFragmentTracked)) {
            viewTrackingManager.attachListeners(viewTrackingManager.getObjectTracker(fragment, root, pageAdapterPosition), root);
            if (!ViewTrackingManager.debugEnabled) {
                return;
            }
        }
        viewTrackingManager.getObjectNodes(fragment, pageAdapterPosition);
        viewTrackingManager.attachListeners(null, root);
    }

}
