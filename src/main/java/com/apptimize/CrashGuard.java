/*
 * Decides whether the SDK may run in this process. The constructor reads a failure record and a
 * start record through CacheFiles, a reason file in the cache directory, and two stored name lists
 * from the preference store. From these it sets the disable reason and the blocked, disabled and
 * remotelyDisabled flags, and in multi-process mode the file names carry the process name. Later,
 * sendPending reports the record and the reason, applyRemoteSets replaces the stored block list
 * and can switch the SDK off, and writeReasonFile and deleteReasonFile manage the file that the
 * next construction reads.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashGuard {
    private static final String logTag=CrashGuard.class.getSimpleName();

    // string table, kept XOR-encoded and decoded once on class load
    private static final String[] strings;

    static {
        String[] encoded={
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings=new String[encoded.length];
        for (int n=0;n<encoded.length;n++) {
            char[] chars=encoded[n].toCharArray();
            int pos=0;
            while (pos<chars.length) {
                int mask;
                // The mask repeats every five characters, so position 7 uses the same mask as
                // position 2.
                switch (pos%5) {
                    case 0:
                        mask=115;
                        break;
                    case 1:
                        mask=11;
                        break;
                    case 2:
                        mask=107;
                        break;
                    case 3:
                        mask=103;
                        break;
                    default:
                        mask=125;
                        break;
                }
                chars[pos]=(char) (chars[pos]^mask);
                pos++;
            }
            strings[n]=new String(chars).intern();
        }
    }

    private final Context appContext;

    /**
     * Null when the constructor returned early, in which case the reason-file methods do nothing
     * and give false or null.
     */
    private final File reasonFile;

    /**
     * Stays empty unless multi-process mode found this pid among the running processes; it selects
     * the per-process record and reason file names.
     */
    private String processName="";

    /**
     * Set from the stored block list at construction and never changed; it turns isEnabled off
     * without turning isDisabled on.
     */
    private final boolean blocked;

    /**
     * Guarded by the instance lock and written by the constructor, setDisabled and
     * applyRemoteSets.
     */
    private boolean disabled;

    private final boolean mainProcess;

    /**
     * sendPending clears the failure record after reporting it, so a second call does not report
     * it again.
     */
    TimestampedName failureRecord=null;
    TimestampedName startRecord=null;
    /**
     * A found reason is logged and reported but does not itself set disabled.
     */
    private String disableReason=null;
    private boolean remotelyDisabled=false;

    public CrashGuard(Context context,ScopedTaskRunner runtime, boolean multiProcess, boolean mainProcess) {
        this.appContext=context.getApplicationContext();
        this.mainProcess=mainProcess;

        // A secondary process in single-process mode is disabled outright, without reading any
        // file or list.
        if (!mainProcess&&!multiProcess) {
            reasonFile=null;
            blocked=false;
            disableReason=null;
            remotelyDisabled=false;
            disabled=true;
            return;
        }
        // Below API 14 the guard is also disabled, with a warning that is always logged.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            reasonFile=null;
            blocked=false;
            disableReason=null;
            remotelyDisabled=false;
            disabled=true;
            Apptimize.warnAlways(strings[7]);
            return;
        }
        if (multiProcess) {
            // best effort: any failure leaves the process name empty
            try {
                int pid=android.os.Process.myPid();
                ActivityManager manager=(ActivityManager) context.getSystemService(strings[8]);
                List<ActivityManager.RunningAppProcessInfo> processes=manager.getRunningAppProcesses();
                // A null process list throws inside the try and, like any other failure, leaves
                // the name empty.
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid==pid) {
                        this.processName=process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }


        // processName must already be set here, because the record names depend on it.
        failureRecord=CacheFiles.readRecord(context,runtime,failureRecordName());
        if (failureRecord!=null) {
            Logger.trace(logTag,strings[9]+
                failureRecord.getTimestamp().getTime()+" "+
                failureRecord.getTimestamp()+strings[1]+
                failureRecord.getName());
        }
        startRecord=CacheFiles.readAndRenewRecord(context,runtime,startRecordName());
        if (startRecord!=null) {
            Logger.trace(logTag,strings[5]+
                startRecord.getTimestamp().getTime()+" "+
                startRecord.getTimestamp());
        }

        // Disk reads are allowed on this thread only while the reason file is located and read;
        // the old policy comes back even if that throws.
        StrictMode.ThreadPolicy oldPolicy=StrictMode.allowThreadDiskReads();
        try {
            reasonFile=new File(context.getCacheDir(),buildReasonFileName());
            disableReason=readDisableReason();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // A reason read from the file records this device's name and then deletes the file.
        if (disableReason!=null) {
            recordDeviceId();
            reasonFile.delete();
        }

        // A failure record name whose first token equals a stored marker sets a reason of its own,
        // and this replaces any reason read from the file.
        if ((failureRecord!=null)&&
            (failureRecord.getName()!=null)&&
            (failureRecord.getName().length()>0)) {
            String[] tokens=failureRecord.getName().split("");
            if ((tokens.length>0)&&(tokens[0].equals(strings[6]))) {
                disableReason=strings[11];
                recordDeviceId();
            }
        }
        // latest record written less than a minute after the fallback record
        if ((disableReason==null)&&(failureRecord!=null)&&(startRecord!=null)&&
            (failureRecord.getTimestamp().getTime()<(60000+startRecord.getTimestamp().getTime())))
        {
            // This branch is reached only when no earlier reason was found. Example: a start
            // record at 1,000,000 ms and a failure record at 1,030,000 ms give 1,030,000 <
            // 1,060,000, so this reason is set; a failure record at 1,070,000 ms would not set it.
            disableReason=strings[3];
            recordDeviceId();
        }

        {
            // A missing or unparsable stored list reads as an empty set, which leaves blocked and
            // remotelyDisabled false.
            Set<String> blockList=loadStringSet(strings[0]);
            blocked=blockList.contains(MiscUtils.getDefaultName());
            Logger.trace(logTag,strings[4]+blocked+strings[2]+blockList);
            Set<String> disableList=loadStringSet(strings[10]);
            remotelyDisabled=disableList.contains(MiscUtils.getDefaultName());
            // Here disabled comes only from the remote disable list; the reasons found above leave
            // it false.
            disabled=remotelyDisabled;
            if (BaseTask.flag) {
                Apptimize.counter++;
            }
        }
    }//constructor


    /**
     * Returns the file's first token, read up to delimiter strings[19] in charset strings[20]. A
     * missing file, an early-disabled guard or any read failure gives null, and an empty file
     * makes next() throw, which is caught the same way.
     */
    public String readDisableReason() {
        if (reasonFile==null||!reasonFile.exists()) {
            return null;
        }
        Scanner scanner=null;
        String reason=null;
        try {
            scanner=new Scanner(reasonFile,strings[20]);
            reason=scanner.useDelimiter(strings[19]).next();
        } catch (Exception e) {
            Logger.trace(logTag,strings[18]+e);
        } finally {
            if (scanner!=null) {
                scanner.close();
            }
        }
        return reason;
    }

    /**
     * Logs the current reason, adds this device's default name to the stored set (a name already
     * present leaves it unchanged), and saves the set as a JSON array.
     */
    private void recordDeviceId() {
        String defaultName=MiscUtils.getDefaultName();
        Logger.notice(logTag,strings[29]+disableReason);
        Set<String> list=loadStringSet(strings[27]);
        list.add(defaultName);
        saveString(strings[28],new JSONArray(list).toString());
    }

    /**
     * The disable list is parsed before the try so that the finally acts on it even when the block
     * list is not an array. Example: a disable list holding this device's name alongside a
     * non-array block list keeps the stored block list but still disables the SDK. An absent block
     * list, by contrast, parses as an empty set and is saved that way.
     */
    public void applyRemoteSets(JSONObject json) {
        Set<String> disableList=parseStringSet(json,strings[14]);
        try {
            Set<String> blockList=parseStringSet(json,strings[13]);
            if (blockList==null) {
                return;
            }
            saveString(strings[15],new JSONArray(blockList).toString());
        } finally {
            if (disableList!=null&&disableList.contains(MiscUtils.getDefaultName())) {
                boolean newlyDisabled=false;
                // The flag flips under the lock, while onKillSwitch runs outside it and only on
                // the change from enabled, so repeated lists with this name fire it once. A later
                // list without the name never re-enables the SDK.
                synchronized (this) {
                    if (!disabled) {
                        newlyDisabled=true;
                    }
                    disabled=true;
                    remotelyDisabled=true;
                }

                if (newlyDisabled) {
                    Apptimize.onKillSwitch();
                }
            }
        }
    }//applyRemoteSets

    /**
     * With a process name, the name is built into the file name so that each process keeps its own
     * reason file; the default name is appended in both cases.
     */
    private String buildReasonFileName() {
        String defaultName=MiscUtils.getDefaultName();
        if (processName.equals("")) {
            return strings[30]+defaultName;
        } else {
            return strings[31]+processName+""+defaultName;
        }
    }

    /**
     * Per-process names keep each process's records apart, and startRecordName follows the same
     * rule.
     */
    private String failureRecordName() {
        if (processName.equals("")) {
            return strings[36];
        } else {
            return strings[37]+processName;
        }
    }

    private String startRecordName() {
        if (processName.equals("")) {
            return strings[21];
        } else {
            return strings[22]+processName;
        }
    }

    /**
     * Synchronized so that callers on other threads see values set by applyRemoteSets or
     * setDisabled.
     */
    public synchronized boolean isDisabled() {
        return this.disabled;
    }

    public String getFailureRecordPath(Context context) {
        return CacheFiles.getFile(context,failureRecordName()).getAbsolutePath();
    }

    /**
     * Leaves remotelyDisabled unchanged, so after a remote switch-off the log prefix still names
     * the remote cause.
     */
    public synchronized void setDisabled(boolean disabled) {
        this.disabled=disabled;
    }

    /**
     * Whenever the SDK is disabled, logs value at the given level with a prefix for the cause and
     * returns true, and callers skip their work on true. The remote prefix takes precedence over
     * the main and secondary process prefixes.
     */
    public boolean logIfDisabled(ApptimizeOptions.LogLevel level,String tag,String value) {
        if (isDisabled()) {
            if (remotelyDisabled) {
                value=strings[25]+MiscUtils.getDefaultName()+strings[26]+value;
            } else if (mainProcess) {
                value=strings[23]+value;
            } else {
                value=strings[24]+value;
            }
            switch (level) {
                case VERBOSE:
                    Logger.verbose(tag,value);
                    break;
                case DEBUG:
                    Logger.debug(tag,value);
                    break;
                case INFO:
                    Logger.info(tag,value);
                    break;
                case WARN:
                    Logger.warn(tag,value);
                    break;
                case ERROR:
                    Logger.error(tag,value);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Overwrites the file with value encoded in charset strings[38], with disk writes allowed on
     * this thread meanwhile. Returns false when there is no file or when a write or close fails,
     * even if the bytes were written before close failed.
     */
    public synchronized boolean writeReasonFile(String value) {
        if (reasonFile==null) {
            return false;
        }
        StrictMode.ThreadPolicy oldPolicy=StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out=null;
            try {
                out=new FileOutputStream(reasonFile);
                byte[] nameBytes=value.getBytes(strings[38]);
                out.write(nameBytes,0,nameBytes.length);
                out.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (out!=null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteReasonFile() {
        StrictMode.ThreadPolicy oldPolicy=StrictMode.allowThreadDiskWrites();
        try {
            if (reasonFile!=null) reasonFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * blocked is fixed at construction, so only disabled can change this answer later.
     */
    public synchronized boolean isEnabled() {
        return !blocked&&!disabled;
    }

    /**
     * Returns a new mutable set on each call. A missing key gives an empty set, and on a JSON
     * error the elements read before the error are kept.
     */
    private synchronized Set<String> loadStringSet(String key) {
        Set<String> result=new HashSet<>();
        String json=PreferenceStore.getInstance().getString(appContext,key,null);
        if (json!=null) {
            try {
                JSONArray array=new JSONArray(json);
                for (int t=0;t<array.length();t++) {
                    result.add(array.getString(t));
                }
            } catch (JSONException e) {
                Logger.error(logTag,strings[35],e);
            }
        }
        return result;
    }

    private synchronized void saveString(String key,String value) {
        PreferenceStore.getInstance().putString(appContext,key,value);
    }

    /**
     * There are three outcomes: an absent key gives an empty set, a value that is not an array
     * gives null, and an array gives its strings, with any element that getString rejects logged
     * and skipped.
     */
    private static Set<String> parseStringSet(JSONObject object,String name) {
        Set<String> names=new HashSet<>();
        JSONArray array=object.optJSONArray(name);
        // A list that is not a JSON array is logged and ignored (null: the stored list stays as it is).
        if (array==null&&object.has(name)) {
            Logger.warn(logTag,"device list is not a JSON array: "+object.opt(name));
            return null;
        }
        if (array!=null) {
            for (int t=0;t<array.length();t++) {
                try {
                    names.add(array.getString(t));
                } catch (JSONException e) {
                    Logger.error(logTag,strings[12],e);
                }
            }
        }
        return names;
    }

    /**
     * Reports the failure record once, then either the disable reason or, when there is none, a
     * bare DEVICE_STATUS event if the device is blocked. The reason is not cleared, so each call
     * sends it again.
     */
    public void sendPending(ScopedTaskRunner analytics) {
        if (failureRecord!=null) {
            Map<String,Object> props=new HashMap<>();
            if ((failureRecord.getName()!=null)&&(failureRecord.getName().length()>0)) {
                props.put(strings[16],failureRecord.getName());
            }
            analytics.getDispatcher().recordEvent(EventType.CACHE_RECORD,props);
            failureRecord=null;
        }
        if ((disableReason!=null)&&(!(disableReason.length()==0))) {
            Map<String,Object> props=new HashMap<>();
            props.put(strings[17],disableReason);
            analytics.getDispatcher().recordEvent(EventType.DEVICE_STATUS,props);
        } else {
            if (blocked) {
                analytics.getDispatcher().record(EventType.DEVICE_STATUS);
            }
        }
    }

    /**
     * Reads and discards the record of every cache file whose name starts with one of three stored
     * prefixes; when listFiles returns null because the directory cannot be listed, nothing is
     * read.
     */
    public static void processCacheFiles(Context context,ScopedTaskRunner runtime) {
        File[] cacheFiles=CacheFiles.getDirectory(context).listFiles();
        if ((cacheFiles!=null)&&(cacheFiles.length>0)) {
            for (File file : cacheFiles) {
                if (file.getName().startsWith(strings[33])||file.getName().startsWith(strings[34])||
                    file.getName().startsWith(strings[32]))
                {
                    CacheFiles.readRecord(context,runtime,file.getName());
                }
            }
        }
    }
}//class
