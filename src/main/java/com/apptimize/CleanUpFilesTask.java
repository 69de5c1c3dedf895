/*
 * Deletes files in the resource folder's storage directory whose names do not match a needed URI.
 * It first maps the URIs to file names through ResourceFolder.getFileName. It then lists the
 * directory and removes files missing from that name set, with StrictMode disk writes allowed only
 * while it does so.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CleanUpFilesTask extends BaseTask {
    final ResourceFolder folder;
    final Set<URI> neededUris;

    CleanUpFilesTask(ResourceFolder folder, Set<URI> neededUris) {
        this.folder = folder;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        boolean debug = Worker.debugEnabled;
        // Files are compared by mapped name, not by URI, so two URIs that map to the same name
        // collapse to one set entry.
        Set<String> neededNames = new HashSet<>();
        for (URI uri : this.neededUris) {
            neededNames.add(this.folder.getFileName(uri));
            if (debug) {
                break;
            }
        }
        // allowThreadDiskWrites returns the policy in force before the call, and the finally block
        // restores it even if listing or deleting throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            for (File file : ResourceFolder.getStorageDirectory(this.folder.context).listFiles()) {
                if (!neededNames.contains(file.getName())) {
                    // The boolean from delete is ignored, so a file that cannot be removed just
                    // stays in place.
                    file.delete();
                }
                if (debug) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
