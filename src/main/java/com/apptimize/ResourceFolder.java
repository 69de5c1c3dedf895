/*
 * Keeps a lock-guarded set of needed URIs and maps each URI to a short hex file name. On refresh,
 * it runs a cleanup task over a copy of that set.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// The folder that holds the files the SDK keeps for its experiments, each named after the URI it came from.
class ResourceFolder {
    final Context context;
    // The URIs whose files the current experiments use; refresh() deletes the other files.
    final Set<URI> neededUris = Collections.synchronizedSet(new HashSet<URI>());

    ResourceFolder(Context context) {
        this.context = context;
    }

    static File getStorageDirectory(Context context) {
        File directory = new File(context.getFilesDir(), ResourceFolder.class.getSimpleName());
        // mkdirs runs on every call and its result is not checked, so a directory that already
        // exists is fine.
        directory.mkdirs();
        return directory;
    }

    void refresh() {
        Set<URI> needed;
        // A synchronized set must be locked while it is copied. The copy lets the cleanup run
        // without holding the lock.
        synchronized (neededUris) {
            needed = new HashSet<>(neededUris);
        }
        new CleanUpFilesTask(this, needed).run();
    }

    String getFileName(URI uri) {
        // The name is the hex of the URI string's hash code. A hash of 255 gives "ff", and -1
        // gives "ffffffff".
        return Integer.toHexString(uri.toString().hashCode());
    }
}
