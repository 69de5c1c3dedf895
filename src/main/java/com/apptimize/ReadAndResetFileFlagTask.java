/*
 * Reads a marker file found through CacheFiles.getFile, records its modification time and first
 * token in a shared AtomicReference, and deletes it. When reset is true, it then leaves a fresh
 * empty file behind. StrictMode allows disk access on the calling thread while this runs, and the
 * previous thread policy is restored in a finally block. If the file is absent, the reference is
 * left as it was.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

final class ReadAndResetFileFlagTask extends BaseTask {
    final Context context;
    final String filename;
    final AtomicReference fileFlagInfo;
    final boolean reset;
    private static final String[] logMessages;
    
    static {
        // Decode the masked messages once at class load
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        logMessages = decoded;
    }
    
    ReadAndResetFileFlagTask(final Context context, final String filename, final AtomicReference fileFlagInfo, final boolean reset) {
        super();
        this.context = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }
    
    @Override
    public void run() {
        // allowThreadDiskWrites returns the policy in force before the change, and the finally
        // block puts that policy back even if reading throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final File file = CacheFiles.getFile(this.context, this.filename);
            if (file.exists()) {
                final String firstToken = MiscUtils.readFirstToken(file);
                // The timestamp and token are captured before the delete, since lastModified of a
                // deleted file returns 0.
                this.fileFlagInfo.set(new TimestampedName(new Date(file.lastModified()), firstToken));
                file.delete();
                Logger.debug(CacheFiles.LOG_TAG, ReadAndResetFileFlagTask.logMessages[1] + file.getAbsolutePath());
            }
            if (this.reset) {
                try {
                    // Any failure to create the file is ignored, so the reset is best-effort and
                    // the run still completes.
                    file.createNewFile();
                    Logger.debug(CacheFiles.LOG_TAG, ReadAndResetFileFlagTask.logMessages[0] + file.getAbsolutePath());
                }
                catch (Exception ex) {}
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
