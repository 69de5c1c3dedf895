/*
 * Ties the app lifecycle to syncing: going to the background marks the SyncManager offline, and
 * resuming any activity or returning to the foreground marks it online again through the same
 * resume handler.
 */
package com.apptimize;

import android.app.Activity;

/* package */ class ActivityStateListener implements ActivityLifecycleListener {
    private final SyncManager syncManager;

    ActivityStateListener(SyncManager syncManager) {
    	this.syncManager = syncManager;
    }

    @Override
    public void onBackground() {
    	syncManager.setOffline(true);
    }

	@Override
	public void onActivityResumed(Activity activity) {
        syncManager.setOffline(false);
    }

	@Override
	public void onReturnToForeground(Activity activity) {
		// same handling as onActivityResumed
		this.onActivityResumed(activity);
	}
}
