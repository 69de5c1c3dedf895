/*
 * Gathers facts about the running app, device and process for the rest of the SDK, mostly from
 * PackageManager, Build, ActivityManager and the shared PreferenceStore. Several answers are
 * computed once and cached in static fields: the launch and version flags, the debuggable flag and
 * the CPU ABI. The anonymous id, customer user id and last seen version string all live in
 * PreferenceStore, so they outlast the process. Text constants come from the STRINGS table, which
 * is filled during class initialization before any method here can run. Work meant for the UI
 * thread goes through postOnMainThread, which falls back to a thread pool when no main looper
 * exists.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {

    // Encoded string table, decoded once when the class is loaded
    static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "");

    /**
     * Cached primary ABI, filled on the first getCpuAbi call and reused after that.
     */
    private static String cpuAbi = null;

    public static final String logTag = AppEnvironment.class.getSimpleName();

    /**
     * Null until checkVersionChange runs; both this and versionUpdated are set together by that
     * one method.
     */
    private static Boolean firstLaunch = null;
    private static Boolean versionUpdated = null;
    /**
     * Built once at class load; stays null if no main looper existed then, which sends
     * postOnMainThread to the thread pool instead.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    /**
     * Cached result of checkDebuggable, read and written only inside the synchronized
     * isDebuggable.
     */
    private static Boolean debuggable = null;
    /**
     * Subject-name parts that a signing certificate must all contain for checkDebuggable to count
     * it as a match.
     */
    private static final Set<String> expectedCertNames = new HashSet<String>(Arrays.asList(STRINGS[45],
            STRINGS[44], STRINGS[43]));

    // Each character is XORed with a repeating five-value key
    private static String[] decodeAll(String... encoded) {
        // The output array keeps the same order as the input, so callers index STRINGS by
        // position.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key depends only on a character's position in its own string, so it restarts
                // at the first character of each entry.
                switch (j % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 109;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning means equal decoded entries share one String instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Returns the stored anonymous id, creating one through PreferenceStore when none is stored
     * yet.
     */
    public static String getAnonymousId(Context context, final ScopedTaskRunner runtime) {

        final Context appContext = context.getApplicationContext();

        final AtomicReference<String> id = new AtomicReference<>(null);

        // On the main thread a AnonymousIdThread reads (or creates) the stored id, and the caller waits for it
        if (isOnMainThread()) {
            // The lookup runs on a separate thread, but the join below still makes the main-thread
            // caller wait until it finishes.
            Thread reader = new AnonymousIdThread(appContext, id);
            reader.start();
            try {
                reader.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns whatever the shared
                // reference holds, which may still be null.
                Thread.currentThread().interrupt();
            }
            return id.get();
        }

        // Off the main thread the stored value is read directly, with null meaning no id has been
        // saved.
        id.set(PreferenceStore.getInstance().getString(appContext, STRINGS[6], null));
        if (id.get() == null) {
            // The creator gets the same AtomicReference, and the value returned afterwards is
            // whatever that reference holds.
            PreferenceStore.getInstance().apply(appContext, new AnonymousIdCreator(id));
        }

        return id.get();
    }

    /**
     * The first call triggers checkVersionChange, and later calls reuse the cached flag.
     */
    public static boolean isFirstLaunch(Context context, ScopedTaskRunner runtime) {
        if (firstLaunch == null) {
            checkVersionChange(context, runtime);
        }

        return firstLaunch;
    }

    /**
     * Shares its computation with isFirstLaunch, so whichever of the two runs first fills both
     * flags.
     */
    public static boolean isVersionUpdated(Context context, ScopedTaskRunner runtime) {
        if (versionUpdated == null) {
            checkVersionChange(context, runtime);
        }

        return versionUpdated;
    }

    private static void checkVersionChange(Context context, ScopedTaskRunner runtime) {
        // Both flags are set to false first, so a failed package lookup below leaves them false
        // rather than null and the boxed returns do not throw.
        firstLaunch = false;
        versionUpdated = false;

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, STRINGS[32], e);
            return;
        }

        // The stored key joins the version name and code with a space, so a change to either one
        // counts as an update; for example "2.1 40" versus "2.1 41".
        String versionCode = packageInfo.versionName + " " + packageInfo.versionCode;
        String previousVersionCode = PreferenceStore.getInstance().getString(context, STRINGS[33], null);
        // A missing stored value means no earlier launch recorded a version.
        firstLaunch = previousVersionCode == null;
        // A first launch also counts as a version update, and in both cases the current version
        // string is written back.
        if (previousVersionCode == null || !versionCode.equals(previousVersionCode)) {
            versionUpdated = true;
            PreferenceStore.getInstance().putString(context, STRINGS[31], versionCode);
        }
    }

    public static String getCustomerUserId(Context context) {
        return PreferenceStore.getInstance().getString(context, STRINGS[42], null);
    }

    /**
     * The write goes through PreferenceStore.apply with a CustomerUserIdSetter carrying the given
     * id.
     */
    public static void storeCustomerUserId(Context context, final String userId) {
        PreferenceStore.getInstance().apply(context, new CustomerUserIdSetter(userId));
    }

    /**
     * Compares loopers, so a background thread that has no looper gives false.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * False when no current activity can be found.
     */
    public static boolean hasWindowFocus(Context context) {
        Activity activity = getCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries the context itself, then its direct base context (only one level deep), before falling
     * back to reflection.
     */
    public static Activity getCurrentActivity(Context context) {
        if (context instanceof Activity)
            return (Activity) context;
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }


        // Fall back to reflection over a framework object's map of records
        try {
            // Each reflective name comes from STRINGS; any lookup or cast failure is logged by
            // type below and the method returns null.
            Class activityThreadClass = Class.forName(STRINGS[24]);
            Method currentActivityThreadMethod = activityThreadClass.getMethod(STRINGS[25]);
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField(STRINGS[21]);
            activitiesField.setAccessible(true);
            Map activitiesMap = (Map) activitiesField.get(currentActivityThread);
            if (activitiesMap != null) {
                // The map's iteration order decides which record is checked first; the first one
                // whose boolean field reads false supplies the activity.
                for (Object activityRecord : activitiesMap.values()) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField(STRINGS[20]);
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField(STRINGS[23]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.warn(logTag, STRINGS[22], e);
        } catch (IllegalAccessException e) {
            Logger.warn(logTag, STRINGS[17], e);
        } catch (InvocationTargetException e) {
            Logger.warn(logTag, STRINGS[19], e);
        } catch (NoSuchFieldException e) {
            Logger.warn(logTag, STRINGS[18], e);
        } catch (NoSuchMethodException e) {
            Logger.warn(logTag, STRINGS[16], e);
        } catch (ClassCastException e) {
            Logger.warn(logTag, STRINGS[15], e);
        }

        // Reached when no record qualifies, the map is null, or reflection failed.
        return null;
    }

    /**
     * Synchronized so the cached flag is computed by one thread only and then reused.
     */
    public static synchronized boolean isDebuggable(Context context, ScopedTaskRunner runtime) {

        if (debuggable == null) {
            debuggable = checkDebuggable(context, runtime);
        }

        return debuggable;
    }

    private static boolean checkDebuggable(Context context, ScopedTaskRunner runtime) {
        // A debuggable application counts outright; otherwise a signing certificate's
        // subject must contain all expected names
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            // The package is fetched again with GET_SIGNATURES so the signing certificates are
            // filled in.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(logTag, STRINGS[30], e);
            return false;
        }

        CertificateFactory certFactory = null;
        try {
            // A failure to get a certificate factory ends the check with false.
            certFactory = CertificateFactory.getInstance(STRINGS[29]);
        } catch (CertificateException e) {
            Logger.info(logTag, STRINGS[28], e);
            return false;
        }

        // Certificates are tried one by one; the first whose subject parts include all of
        // expectedCertNames ends the check with true.
        for (Signature signature : packageInfo.signatures) {
            try {
                // Each signature's bytes are parsed as a certificate; a parse failure is logged
                // below and the loop moves on to the next signature.
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                String principal = cert.getSubjectX500Principal().getName();

                HashSet<String> certNames = new HashSet<>(Arrays.asList(principal.split("")));

                if (certNames.containsAll(expectedCertNames)) {
                    return true;
                }

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    if (null != runtime) {
                        // Records a CertificateEvent for the certificate, but only when a runtime
                        // was supplied.
                        runtime.getDispatcher().recordEvent(EventType.DEBUG_CERTIFICATE, new CertificateEvent(cert));
                    }
                }
            } catch (CertificateException e) {
                Logger.critical(logTag, STRINGS[27], e);
            }
        }

        // Reached when no signature matched.
        return false;
    }

    /**
     * An explicit name in the options wins; otherwise the model plus the first six characters of
     * the device id, which therefore needs at least six characters.
     */
    public static String getDeviceName(ApptimizeOptions options, String deviceId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /**
     * Holds five entries: two fixed pairs from STRINGS, the OS release, the simulator flag and the
     * app version name.
     */
    public static JSONObject buildDeviceJson(Context context, boolean simulator) throws JSONException {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put(STRINGS[11], STRINGS[8]);
        deviceJson.put(STRINGS[9], STRINGS[12]);
        deviceJson.put(STRINGS[14], android.os.Build.VERSION.RELEASE);
        deviceJson.put(STRINGS[13], simulator);
        deviceJson.put(STRINGS[10], getAppVersionName(context));
        return deviceJson;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Before Lollipop the single Build.CPU_ABI value is used; from Lollipop on, the first
        // entry of SUPPORTED_ABIS, the preferred ABI, is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            String[] abis = Build.SUPPORTED_ABIS;
            cpuAbi = abis[0];
        }

        return cpuAbi;
    }

    /**
     * True only when the ABI starts with the STRINGS[38] prefix, is not exactly STRINGS[37], and
     * is not matched by isAlternateAbiFamily.
     */
    public static boolean isPrimaryAbiFamily() {
        String abi = getCpuAbi();

        if (abi.startsWith(STRINGS[38])) {
            if (abi.equals(STRINGS[37])) {
                return false;
            } else if (isAlternateAbiFamily()) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Matches either one exact value or one prefix.
     */
    public static boolean isAlternateAbiFamily() {
        String abi = getCpuAbi();
        if (abi.equals(STRINGS[1]) || abi.startsWith(STRINGS[2])) {
            return true;
        }

        return false;
    }

    /**
     * A suffix test on the cached primary ABI.
     */
    public static boolean hasAbiSuffix() {
        String abi = getCpuAbi();
        return abi.endsWith(STRINGS[7]);
    }

    /**
     * An exact-equality test on the cached primary ABI.
     */
    public static boolean isExactAbi() {
        String abi = getCpuAbi();
        return abi.equals(STRINGS[0]);
    }

    /**
     * Before Ice Cream Sandwich an empty string is returned instead of asking InstallIdProvider.
     */
    public static String getInstallId(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            return "";
        }

        return InstallIdProvider.getInstallId(context);
    }

    /**
     * Compares the app's declared process name with the name found for the current pid.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String mainProcessName = packageInfo.applicationInfo.processName;

            String currentProcessName = getCurrentProcessName(context);

            // An empty current name from getCurrentProcessName never equals a real process name,
            // so it gives false.
            return mainProcessName.equals(currentProcessName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(logTag, STRINGS[26]);
            return false;
        }
    }

    /**
     * True as soon as any declared activity runs in a process other than the app's own, and also
     * true when the package lookup fails.
     */
    public static boolean isSeparateProcessActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(logTag, STRINGS[36]);
            return true;
        }

        return false;
    }

    public static String getCurrentProcessName(Context context) {
        // The service is looked up by a name taken from STRINGS.
        ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[4]);

        // The running-process list can be null, in which case an empty string is returned.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            Logger.verbose(logTag, STRINGS[3]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            // The entry whose pid matches this process gives the name; no match also gives an
            // empty string.
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        Logger.verbose(logTag, STRINGS[5]);
        return "";
    }

    /**
     * Returns the process name of the declared service whose class name equals className.
     */
    public static String getServiceProcessName(Context context, String className) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // Null package info or a null service list falls through to the empty-string result.
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(className)) {
                        return serviceInfo.processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(logTag, STRINGS[40]);
            return "";
        }

        Logger.verbose(logTag, STRINGS[39] + className + STRINGS[41]);
        // Lookup failure and no matching service both return an empty string and differ only in
        // what gets logged.
        return "";
    }

    /**
     * Returns the package's versionName, or the STRINGS[34] fallback when the package cannot be
     * found.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, STRINGS[35], e);
        }

        return STRINGS[34];
    }

    /**
     * Joins manufacturer and model with a space, upper-casing the manufacturer's first letter if
     * it is lower case.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        char firstChar = manufacturer.charAt(0);
        // Only the first character is changed; the rest of the manufacturer string is kept as it
        // is.
        if (Character.isLowerCase(firstChar)) {
            manufacturer = Character.toUpperCase(firstChar) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    /**
     * The API level as a decimal string.
     */
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Checks the activity's runtime class for the ApptimizeExplicitlyEnabled annotation; a null
     * activity gives false.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        if (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class)) {
            return true;
        }

        return false;
    }
    
    /**
     * Wraps the task in a ThreadRunnable and posts it to the main looper's handler when one
     * exists.
     */
    public static void postOnMainThread(BaseTask task) {
        ThreadRunnable runnable = new ThreadRunnable(task);
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            // Without a main handler the task runs on the shared executor, so it is not on the
            // main thread.
            ThreadPools.executor.submit(runnable);
        }
    }
}
