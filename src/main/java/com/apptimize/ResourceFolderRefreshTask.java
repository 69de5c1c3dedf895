/*
 * A task that refreshes the given folder on whatever thread runs it.
 */
package com.apptimize;

class ResourceFolderRefreshTask extends BaseTask {
    final ResourceFolder folder;

    ResourceFolderRefreshTask(ResourceFolder folder) {
        this.folder = folder;
    }

    @Override
    public void run() {
        folder.refresh();
    }
}
