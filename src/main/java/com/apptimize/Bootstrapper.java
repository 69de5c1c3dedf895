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

public class Bootstrapper {
    private static final String logTag=Bootstrapper.class.getSimpleName();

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

    private final File cacheFile;

    private String processName="";

    private final boolean restricted;

    private boolean active;

    private final boolean verbose;

    TimestampedName latestRecord=null;
    TimestampedName fallbackRecord=null;
    private String storedValue=null;
    private boolean secondaryMatch=false;

    public Bootstrapper(Context realContext,ScopedTaskRunner realAnalytics, boolean processName, boolean verbose) {
        this.appContext=realContext.getApplicationContext();
        this.verbose=verbose;

        if (!verbose&&!processName) {
            cacheFile=null;
            restricted=false;
            storedValue=null;
            secondaryMatch=false;
            active=true;
            return;
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cacheFile=null;
            restricted=false;
            storedValue=null;
            secondaryMatch=false;
            active=true;
            Apptimize.warnAlways(strings[7]);
            return;
        }
        if (processName) {
            // best effort: any failure leaves the process name empty
            try {
                int pid=android.os.Process.myPid();
                ActivityManager manager=(ActivityManager) realContext.getSystemService(strings[8]);
                List<ActivityManager.RunningAppProcessInfo> processes=manager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo aProcess : processes) {
                    if (aProcess.pid==pid) {
                        this.processName=aProcess.processName;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }


        latestRecord=CacheFiles.readRecord(realContext,realAnalytics,buildPrimaryKey());
        if (latestRecord!=null) {
            Logger.trace(logTag,strings[9]+
                latestRecord.getTimestamp().getTime()+" "+
                latestRecord.getTimestamp()+strings[1]+
                latestRecord.getName());
        }
        fallbackRecord=CacheFiles.readSecondaryRecord(realContext,realAnalytics,buildSecondaryKey());
        if (fallbackRecord!=null) {
            Logger.trace(logTag,strings[5]+
                fallbackRecord.getTimestamp().getTime()+" "+
                fallbackRecord.getTimestamp());
        }

        StrictMode.ThreadPolicy tp=StrictMode.allowThreadDiskReads();
        try {
            cacheFile=new File(realContext.getCacheDir(),buildCacheFileName());
            storedValue=readStoredValue();
        } finally {
            StrictMode.setThreadPolicy(tp);
        }
        if (storedValue!=null) {
            recordDeviceId();
            cacheFile.delete();
        }

        if ((latestRecord!=null)&&
            (latestRecord.getName()!=null)&&
            (latestRecord.getName().length()>0)) {
            String[] tokens=latestRecord.getName().split("");
            if ((tokens.length>0)&&(tokens[0].equals(strings[6]))) {
                storedValue=strings[11];
                recordDeviceId();
            }
        }
        // latest record written less than a minute after the fallback record
        if ((storedValue==null)&&(latestRecord!=null)&&(fallbackRecord!=null)&&
            (latestRecord.getTimestamp().getTime()<(60000+fallbackRecord.getTimestamp().getTime())))
        {
            storedValue=strings[3];
            recordDeviceId();
        }

        {
            Set<String> deviceList=loadStringSet(strings[0]);
            restricted=deviceList.contains(MiscUtils.getDefaultName());
            Logger.trace(logTag,strings[4]+restricted+strings[2]+deviceList);
            Set<String> activeList=loadStringSet(strings[10]);
            secondaryMatch=activeList.contains(MiscUtils.getDefaultName());
            active=secondaryMatch;
            if (BaseTask.flag) {
                Apptimize.d++;
            }
        }
    }//constructor


    public String readStoredValue() {
        if (cacheFile==null||!cacheFile.exists()) {
            return null;
        }
        Scanner scanner=null;
        String rc=null;
        try {
            scanner=new Scanner(cacheFile,strings[20]);
            rc=scanner.useDelimiter(strings[19]).next();
        } catch (Exception e) {
            Logger.trace(logTag,strings[18]+e);
        } finally {
            if (scanner!=null) {
                scanner.close();
            }
        }
        return rc;
    }

    private void recordDeviceId() {
        String anyID=MiscUtils.getDefaultName();
        Logger.notice(logTag,strings[29]+storedValue);
        Set<String> list=loadStringSet(strings[27]);
        list.add(anyID);
        saveString(strings[28],new JSONArray(list).toString());
    }

    public void applyRemoteSets(JSONObject json) {
        Set<String> activeList=parseStringSet(json,strings[14]);
        try {
            Set<String> deviceList=parseStringSet(json,strings[13]);
            if (deviceList==null) {
                return;
            }
            saveString(strings[15],new JSONArray(deviceList).toString());
        } finally {
            if (activeList!=null&&activeList.contains(MiscUtils.getDefaultName())) {
                boolean naturalFlowingTripled=false;
                synchronized (this) {
                    if (!active) {
                        naturalFlowingTripled=true;
                    }
                    active=true;
                    secondaryMatch=true;
                }

                if (naturalFlowingTripled) {
                    Apptimize.onKillSwitch();
                }
            }
        }
    }//applyRemoteSets

    private String buildCacheFileName() {
        String anyID=MiscUtils.getDefaultName();
        if (processName.equals("")) {
            return strings[30]+anyID;
        } else {
            return strings[31]+processName+""+anyID;
        }
    }

    private String buildPrimaryKey() {
        if (processName.equals("")) {
            return strings[36];
        } else {
            return strings[37]+processName;
        }
    }

    private String buildSecondaryKey() {
        if (processName.equals("")) {
            return strings[21];
        } else {
            return strings[22]+processName;
        }
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    public String getCacheFilePath(Context realContext) {
        return CacheFiles.getFile(realContext,buildPrimaryKey()).getAbsolutePath();
    }

    public synchronized void setActive(boolean aBoolean) {
        this.active=aBoolean;
    }

    public boolean isLogEnabled(ApptimizeOptions.LogLevel level,String tag,String value) {
        if (isActive()) {
            if (secondaryMatch) {
                value=strings[25]+MiscUtils.getDefaultName()+strings[26]+value;
            } else if (verbose) {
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

    public synchronized boolean writeCacheFile(String value) {
        if (cacheFile==null) {
            return false;
        }
        StrictMode.ThreadPolicy tp=StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out=null;
            try {
                out=new FileOutputStream(cacheFile);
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
            StrictMode.setThreadPolicy(tp);
        }
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy tp=StrictMode.allowThreadDiskWrites();
        try {
            if (cacheFile!=null) cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(tp);
        }
    }

    public synchronized boolean isEnabled() {
        return !restricted&&!active;
    }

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

    private static Set<String> parseStringSet(JSONObject object,String name) {
        Set<String> rc=new HashSet<>();
        JSONArray deviceArray=object.optJSONArray(name);
        // A list that is not a JSON array is logged and ignored (null: the stored list stays as it is).
        if (deviceArray==null&&object.has(name)) {
            Logger.warn(logTag,"device list is not a JSON array: "+object.opt(name));
            return null;
        }
        if (deviceArray!=null) {
            for (int t=0;t<deviceArray.length();t++) {
                try {
                    rc.add(deviceArray.getString(t));
                } catch (JSONException e) {
                    Logger.error(logTag,strings[12],e);
                }
            }
        }
        return rc;
    }

    public void sendPending(ScopedTaskRunner analytics) {
        if (latestRecord!=null) {
            Map<String,Object> props=new HashMap<>();
            if ((latestRecord.getName()!=null)&&(latestRecord.getName().length()>0)) {
                props.put(strings[16],latestRecord.getName());
            }
            analytics.getDispatcher().recordEvent(EventType.CACHE_RECORD,props);
            latestRecord=null;
        }
        if ((storedValue!=null)&&(!(storedValue.length()==0))) {
            Map<String,Object> props=new HashMap<>();
            props.put(strings[17],storedValue);
            analytics.getDispatcher().recordEvent(EventType.DEVICE_STATUS,props);
        } else {
            if (restricted) {
                analytics.getDispatcher().record(EventType.DEVICE_STATUS);
            }
        }
    }

    public static void processCacheFiles(Context realContext,ScopedTaskRunner analytics) {
        File[] cacheFiles=CacheFiles.getDirectory(realContext).listFiles();
        if ((cacheFiles!=null)&&(cacheFiles.length>0)) {
            for (File file : cacheFiles) {
                if (file.getName().startsWith(strings[33])||file.getName().startsWith(strings[34])||
                    file.getName().startsWith(strings[32]))
                {
                    CacheFiles.readRecord(realContext,analytics,file.getName());
                }
            }
        }
    }
}//class
