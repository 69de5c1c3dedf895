package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CleanUpFilesTask extends BaseTask {
    final DeviceInfo deviceInfo;
    final Set neededUris;

    CleanUpFilesTask(DeviceInfo deviceInfo, Set set) {
        this.deviceInfo = deviceInfo;
        this.neededUris = set;
    }

    @Override
    public void run() {
        boolean debug = Worker.debugEnabled;
        Set hashSet = new HashSet();
        for (URI uri : (Set<URI>) this.neededUris) {
            hashSet.add(this.deviceInfo.getFileName(uri));
            if (debug) {
                break;
            }
        }
        StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            for (File file : DeviceInfo.getStorageDirectory(this.deviceInfo.context).listFiles()) {
                if (!hashSet.contains(file.getName())) {
                    file.delete();
                }
                if (debug) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
}
