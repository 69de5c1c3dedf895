/*
 * Acts as the central hub of an experiment SDK. It holds the experiment manager, sync manager,
 * task runner, context and data sources, and forwards tracking, attribute and listener calls to
 * the experiment manager. It also resolves variable values and test methods against assigned
 * variants. Test runs go from runTestByName or runTestWithMethod into runTestMethod, which finds a
 * public no-argument method by reflection, enrolls, invokes it, and falls back to baseline() when
 * lookup or access fails. Static helpers check and read configuration from a Properties object.
 * All log text and property keys come from the strings table and lookup maps built once in the
 * static initializer.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore
{
    private static final String logTag = ApptimizeCore.class.getSimpleName();
    public static String preferencesName;
    /**
     * Message fragments and property keys, read by position throughout the class; indexes run up
     * to 73, so the table built below must keep at least 74 entries in this order.
     */
    private static final String[] strings;

    private final ExperimentManager experimentManager;
    private final SyncManager syncManager;
    private final ScopedTaskRunner runtime;
    private final Context context;
    private final String appKey;
    private final DataSource stateDataSource;
    private final DataSource eventDataSource;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    public ApptimizeCore(ExperimentManager experimentManager, SyncManager syncManager, ScopedTaskRunner runtime, Context context,
            String appKey, DataSource stateDataSource, DataSource eventDataSource, ApptimizeOptions options,
            Properties properties, boolean enabled)
    {
        this.experimentManager = experimentManager;
        this.syncManager = syncManager;
        this.runtime = runtime;
        this.context = context;
        this.appKey = appKey;
        this.stateDataSource = stateDataSource;
        this.eventDataSource = eventDataSource;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        // Each construction while ScopedTaskRunner.controlFlag is nonzero inverts the shared
        // ControlState.toggled, so two such constructions leave it as it was.
        if (ScopedTaskRunner.controlFlag != 0)
        {
            ControlState.toggled = !ControlState.toggled;
        }
    }

    /**
     * Hands back the RuntimeException raised while running the test instead of throwing it, and
     * null otherwise, leaving callers to decide whether to rethrow. With a null spec, the default
     * name from strings[23] is used, nothing is enrolled and no info line is logged.
     */
    public static RuntimeException runTestMethod(ApptimizeTest testClass, TestMethodSpec spec, String displayName,
            ExperimentManager experimentManager)
    {
        String methodName = strings[23];
        try
        {
            if (spec != null)
            {
                methodName = spec.getMethodName();
            }
            Method method;
            try
            {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters.
                method = testClass.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                method = null;
                String actualMethodName = null;
                String reportedName = methodName;

                // On a failed lookup one alternate name is tried by replacing a fragment; in the
                // first branch the warning reports the requested name, and in the second it
                // reports the rewritten one.
                if (methodName.contains(strings[28]))
                {
                    actualMethodName = methodName.replace(strings[31], strings[37]);
                }
                else if (methodName.contains(strings[50]))
                {
                    actualMethodName = methodName.replace(strings[19], strings[39]);
                    reportedName = actualMethodName;
                }

                if (actualMethodName != null)
                {
                    try
                    {
                        method = testClass.getClass().getMethod(actualMethodName);
                        methodName = actualMethodName;
                    }
                    catch (NoSuchMethodException e2)
                    {
                        method = null;
                    }
                }

                // Both lookups failed, so baseline() runs in place of the test; a RuntimeException
                // from baseline() reaches the outer catch and is returned.
                if (method == null)
                {
                    Logger.warn(logTag, strings[43] + reportedName + strings[47] + displayName + strings[35]);
                    methodName = strings[38];

                    testClass.baseline();
                    return null;
                }
            }

            if (spec != null)
            {
                Logger.info(logTag, strings[24] + displayName + strings[29] + methodName + strings[49]);
            }

            // Methods declaring any checked exception are rejected, since only unchecked causes
            // are handed back below. For example, a method declaring IOException gets a warning
            // and baseline(), while one declaring IllegalStateException goes ahead.
            Class<?>[] classes = method.getExceptionTypes();
            for (Class<?> eClass : classes)
            {
                if (!RuntimeException.class.isAssignableFrom(eClass))
                {
                    Logger.warn(logTag, strings[30] + methodName + strings[21] + displayName + strings[27]);
                    methodName = strings[25];

                    testClass.baseline();
                    return null;
                }
                // While controlFlag is nonzero, only the first declared exception type is checked.
                if (ScopedTaskRunner.controlFlag != 0)
                {
                    break;
                }
            }

            // Enrollment needs both a spec and a manager, and it happens before invoke, so it
            // stands even if the test method then throws.
            if (spec != null && experimentManager != null)
            {
                experimentManager.enrollByName(StringUtil.buildKey(strings[48], null, displayName));
            }

            try
            {
                // Called with no arguments, matching the no-parameter lookup above.
                method.invoke(testClass);
                return null;
            }
            catch (IllegalAccessException e)
            {
                Logger.error(logTag, strings[22] + methodName + strings[44] + displayName + strings[32], e);
                methodName = strings[46];

                testClass.baseline();
                return null;
            }
            catch (InvocationTargetException e)
            {
                // Only unchecked causes are returned; any other cause, such as an Error, is logged
                // and the call reports success with null.
                if (e.getCause() instanceof RuntimeException)
                {
                    Logger.error(logTag, strings[36] + methodName + strings[26] + displayName + strings[34], e);
                    return (RuntimeException) e.getCause();
                }
                else
                {
                    Logger.error(logTag, strings[42] + methodName + strings[45] + displayName + strings[41], e);
                    return null;
                }
            }
        }
        catch (RuntimeException e)
        {
            Logger.error(logTag, strings[40] + methodName + strings[33] + displayName + strings[20], e);
            return e;
        }
    }

    /**
     * Only a variant that is a TestMethodSpec supplies a spec. A missing variant or any other kind
     * leaves spec null, so runTestMethod uses the default name and skips enrollment.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest testClass)
    {
        TestMethodSpec spec = null;
        try
        {
            String key = StringUtil.buildKey(strings[16], null, testName);

            Experiment variant = experimentManager.getVariant(key);
            if (variant == null)
            {
                Logger.debug(logTag, strings[15] + testName + strings[13]);
                if (ScopedTaskRunner.controlFlag != 0)
                {
                    Logger.info(logTag, strings[18] + testName + strings[14]);
                }
            }
            else if (variant instanceof TestMethodSpec)
            {
                spec = (TestMethodSpec) variant;
            }
            else
            {
                Logger.info(logTag, strings[18] + testName + strings[14]);
            }
        }
        catch (Exception e)
        {
            // A failure during lookup skips runTestMethod entirely. baseline() is called directly,
            // and its RuntimeException, if any, is returned rather than thrown.
            Logger.critical(logTag, strings[17], e);

            try
            {
                testClass.baseline();
            }
            catch (RuntimeException re)
            {
                return re;
            }
            return null;
        }
        return runTestMethod(testClass, spec, testName, experimentManager);
    }

    public ExperimentManager getExperimentManager()
    {
        return experimentManager;
    }

    public SyncManager getSyncManager()
    {
        return syncManager;
    }

    public SyncHub getSyncHub()
    {
        return runtime.getSyncHub();
    }

    public void track(String eventName)
    {
        experimentManager.track(eventName);
    }

    public void recordValue(String key, double value)
    {
        experimentManager.recordValue(key, value);
    }

    /**
     * Forwards to trackValue, whereas recordValue forwards to recordValue, so the two methods
     * reach different manager calls.
     */
    public void recordMetric(String metricName, double value)
    {
        experimentManager.trackValue(metricName, value);
    }

    public void trackEventWithProperties(String eventName, TrackedEventKind scope, Map<String, Object> properties)
    {
        // Shallow copy, so the caller's later changes to its own map do not reach the manager; the
        // HashMap constructor throws NullPointerException on a null map.
        Map<String, Object> props = new HashMap<String, Object>(properties);

        experimentManager.trackEvent(eventName, scope, props);
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> var)
    {
        T value = ApptimizeVarUtil.getDefaultValue(var);
        String key = ApptimizeVarUtil.getKey(var);

        Experiment variant = experimentManager.getVariant(key);
        if (variant == null)
        {
            Logger.debug(logTag, strings[53] + StringUtil.formatKey(key) + strings[61]);
            return value;
        }

        if (!ApptimizeVarUtil.getType(var).equals(variant.getType()))
        {
            Logger.warn(logTag, strings[56] + StringUtil.formatKey(key) + strings[60] + variant.getType() + strings[58]);
            runtime.getDispatcher().record(EventType.VARIABLE_TYPE_MISMATCH);
            return value;
        }

        // A non-null nested type marks a list variable, whose element type is compared separately
        // below.
        String clientListElementType = ApptimizeVarUtil.getNestedType(var);
        if (clientListElementType != null)
        {
            if (!(variant instanceof ValueExperiment))
            {
                Logger.warn(logTag, strings[62] + StringUtil.formatKey(key) + strings[64]);
                runtime.getDispatcher().record(EventType.VARIABLE_TYPE_MISMATCH);
                return value;
            }

            String serverListElementType = ((ValueExperiment) variant).getElementType();
            if (!clientListElementType.equals(serverListElementType))
            {
                Logger.warn(logTag, strings[59] + StringUtil.formatKey(key) + strings[54] + serverListElementType
                        + strings[55]);
                runtime.getDispatcher().record(EventType.VARIABLE_TYPE_MISMATCH);
                return value;
            }
        }

        // Enrollment happens once all checks pass, even when the variant then keeps the client
        // default.
        experimentManager.enrollByName(key);

        // A variant that uses the default value keeps the client default, unless controlFlag is
        // nonzero.
        if (!variant.usesDefaultValue() || ScopedTaskRunner.controlFlag != 0)
        {
            // The cast is unchecked because of erasure, so a wrong runtime type would only surface
            // where the caller uses T.
            value = (T) variant.getValue();
        }

        Logger.info(logTag, strings[57] + StringUtil.formatKey(key) + strings[63] + value + "");
        return value;
    }

    /**
     * Like the three methods below, this updates the manager first and then asks the sync manager
     * to send attribute names; the send is skipped when there is no sync manager.
     */
    public void setUserAttributes(Map<String, Object> newAttributes)
    {
        experimentManager.updateAttributes(newAttributes);
        SyncManager handler = getSyncManager();
        if (handler != null)
        {
            handler.sendAttributeNames();
        }
    }

    public void setAttribute(AttributeScope scope, String key, Object value)
    {
        experimentManager.setAttribute(scope, key, value);
        SyncManager handler = getSyncManager();
        if (handler != null)
        {
            handler.sendAttributeNames();
        }
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> values)
    {
        experimentManager.setAttributes(scope, values);
        SyncManager handler = getSyncManager();
        if (handler != null)
        {
            handler.sendAttributeNames();
        }
    }

    public void removeAttributes(AttributeScope scope)
    {
        experimentManager.removeAttributes(scope);
        SyncManager handler = getSyncManager();
        if (handler != null)
        {
            handler.sendAttributeNames();
        }
    }

    public Map<String, Object> getAttributes(AttributeScope scope)
    {
        return experimentManager.getAttributesFor(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return experimentManager.getTestInfos();
    }

    /**
     * The outer map is keyed by Long values supplied by the manager.
     */
    public Map<Long, Map<String, Object>> getEnrollmentHistory()
    {
        return experimentManager.getEnrollmentMap();
    }

    public void setUserId(String userId)
    {
        // Records the new id, or the strings[52] text when it is null, then stores it through
        // AppEnvironment before updating the manager.
        Diagnostics.record(strings[51] + (userId == null ? strings[52] : userId));
        AppEnvironment.storeCustomerUserId(context, userId);
        experimentManager.setUserId(userId);
    }

    public String getAppKey()
    {
        return appKey;
    }

    /**
     * Returns the manager's anonymous id, not the id passed to setUserId.
     */
    public String getUserKey()
    {
        return experimentManager.getAnonymousId();
    }

    /**
     * Passes the listener to a setter, so whether an earlier listener is kept depends on
     * setExperimentRunListener; the next two methods work the same way.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        experimentManager.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener)
    {
        experimentManager.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        experimentManager.setEnrollmentListener(listener);
    }

    /**
     * Unlike the methods above, this has a matching remove method below.
     */
    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentManager.addProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentManager.removeProcessedListener(listener);
    }

    /**
     * Throws on the first key that is not in allowedKeys or whose value is not a String, since
     * Properties.getProperty returns null for non-String values. Accepted values are trimmed in
     * place; setProperty only replaces values of existing keys, so the set of names being walked
     * does not grow.
     */
    public static void validateProperties(Properties properties) throws ApptimizeException
    {
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();
            final String value = properties.getProperty(key);
            if (value == null || !allowedKeys.contains(key))
            {
                throw new ApptimizeException(strings[8] + key);
            }

            properties.setProperty(key, value.trim());
            // While controlFlag is nonzero, only the first property is checked and trimmed.
            if (ScopedTaskRunner.controlFlag != 0)
            {
                break;
            }
        }
    }

    public static String getSourceName(Properties properties) throws ApptimizeException
    {
        // A direct setting takes precedence and is returned without being checked against
        // sourceLookup.
        if (properties.containsKey(strings[3]))
        {
            return properties.getProperty(strings[5]);
        }
        return lookupMapped(properties, strings[4], sourceLookup);
    }

    public static String getPlatform(Properties properties) throws ApptimizeException
    {
        if (properties.containsKey(strings[71]))
        {
            return properties.getProperty(strings[70]);
        }
        return lookupMapped(properties, strings[69], platformLookup);
    }

    public static String getServerName(Properties properties) throws ApptimizeException
    {
        if (properties.containsKey(strings[2]))
        {
            return properties.getProperty(strings[0]);
        }
        return lookupMapped(properties, strings[1], serverLookup);
    }

    /**
     * Returns null when the key is absent and the mapped value when the raw value is a key of the
     * lookup map. Any other raw value throws an exception naming both the key and the raw value.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> lookup)
            throws ApptimizeException
    {
        if (properties.containsKey(key))
        {
            final String rawValue = properties.getProperty(key);
            if (!lookup.containsKey(rawValue))
            {
                throw new ApptimizeException(strings[7] + key + strings[6] + rawValue);
            }

            return lookup.get(rawValue);
        }
        return null;
    }

    /**
     * Returns null unless a platform resolves, and getPlatform may itself throw for an unknown
     * platform value. Parsed values below 3000 ms are raised to 3000 with a notice: "500" and "-1"
     * both give 3000, "10000" stays 10000, and "abc" throws.
     */
    public static Long getPollIntervalMs(Properties properties) throws ApptimizeException
    {
        if (getPlatform(properties) == null)
        {
            return null;
        }

        final String rawValue = properties.getProperty(strings[11]);

        if (rawValue != null)
        {
            try
            {
                Long asLong = Long.parseLong(rawValue);
                if (asLong == null)
                {
                    return null;
                }

                if (asLong < 3000L)
                {
                    asLong = 3000L;
                    Logger.notice(logTag, strings[12]);
                }
                return asLong;
            }
            catch (NumberFormatException e)
            {
                throw new ApptimizeException(strings[10]);
            }
        }
        return null;
    }

    /**
     * Same rules as getPollIntervalMs, under a different key and with different messages: null
     * without a platform, a 3000 ms floor, and an exception on non-numeric text.
     */
    public static Long getUploadIntervalMs(Properties properties) throws ApptimizeException
    {
        if (getPlatform(properties) == null)
        {
            return null;
        }

        final String rawValue = properties.getProperty(strings[66]);

        if (rawValue != null)
        {
            try
            {
                Long asLong = Long.parseLong(rawValue);
                if (asLong == null)
                {
                    return null;
                }

                if (asLong < 3000L)
                {
                    asLong = 3000L;
                    Logger.notice(logTag, strings[68]);
                }
                return asLong;
            }
            catch (NumberFormatException e)
            {
                throw new ApptimizeException(strings[67]);
            }
        }
        return null;
    }

    public static Boolean getDebugFlag(Properties properties)
    {
        final String rawValue = properties.getProperty(strings[72]);
        if (rawValue != null)
        {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other text is
            // false; null means the key was not set.
            return Boolean.valueOf(rawValue);
        }
        return null;
    }

    public static String getBuildId(Properties properties)
    {
        return properties.getProperty(strings[73]);
    }

    public static boolean isTrackingEnabled(Properties properties)
    {
        final String defaultTrackingSetting = properties.getProperty(strings[65]);
        if (defaultTrackingSetting != null)
        {
            // Same parsing as getDebugFlag, but an absent key yields false rather than null.
            return Boolean.valueOf(defaultTrackingSetting);
        }
        return false;
    }

    public static boolean isDebugEnabled(Properties properties)
    {
        final String shouldShowDebugWarnings = properties.getProperty(strings[9]);
        if (shouldShowDebugWarnings != null)
        {
            return Boolean.valueOf(shouldShowDebugWarnings);
        }
        return false;
    }

    public void start()
    {
        startComponents(stateDataSource, eventDataSource, context, runtime);
    }

    /**
     * Runs the steps in this order: both databases, then the preference store, then cache files
     * with the task runner, then the resource storage directory.
     */
    public static void startComponents(DataSource stateDataSource, DataSource eventDataSource, Context context,
            ScopedTaskRunner runtime)
    {
        initializeStores(stateDataSource, eventDataSource);
        PreferenceStore.getInstance().initialize(context);
        CrashGuard.processCacheFiles(context, runtime);
        MiscUtils.deleteRecursively(ResourceFolder.getStorageDirectory(context));
    }

    public static void initializeStores(DataSource stateDataSource, DataSource eventDataSource)
    {
        // allowThreadDiskWrites loosens the thread's StrictMode policy and returns the previous
        // one. The finally block restores it even if either initialize call throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            stateDataSource.getDatabase().initialize();
            eventDataSource.getDatabase().initialize();
        }
        finally
        {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Returns the same appKey as getAppKey.
     */
    public String getApiKey()
    {
        return appKey;
    }

    public ApptimizeOptions getOptions()
    {
        return options;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public RuntimeException runTestWithMethod(ApptimizeTest test, String name, String methodName)
    {
        // Builds an ad hoc spec for the given method name, so this path always enrolls the test
        // through runTestMethod.
        TestMethodSpec spec = new TestMethodSpec(name, methodName, false, null, null);
        return runTestMethod(test, spec, name, experimentManager);
    }

    static final Set<String> allowedKeys;
    static final Map<String, String> sourceLookup;
    static final Map<String, String> platformLookup;
    static final Map<String, String> serverLookup;

    /**
     * Each table entry goes through toXorChars and then decodeXorString, and the results are
     * interned. Each lookup map receives two puts, so it holds at most two entries; if two keys
     * come out equal, the second value wins.
     */
    static
    {
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        String[] decodedStrings = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++)
        {
            // Entries are processed one by one, so an entry's index in decodedStrings matches its
            // index in encodedStrings.
            decodedStrings[i] = decodeXorString(toXorChars(encodedStrings[i]));
        }
        strings = decodedStrings;
        preferencesName = decodeXorString(toXorChars(""));

        // Duplicate results collapse in the set, so allowedKeys may hold fewer than ten names.
        HashSet<String> tempSet = new HashSet<String>();
        String[] encodedKeys = { "", "", "", "", "", "", "", "", "", "" };
        for (String encodedKey : encodedKeys)
        {
            tempSet.add(decodeXorString(toXorChars(encodedKey)));
        }
        allowedKeys = Collections.unmodifiableSet(tempSet);

        HashMap<String, String> tempLookup = new HashMap<String, String>();
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        sourceLookup = Collections.unmodifiableMap(tempLookup);

        tempLookup = new HashMap<String, String>();
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        platformLookup = Collections.unmodifiableMap(tempLookup);

        tempLookup = new HashMap<String, String>();
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        tempLookup.put(decodeXorString(toXorChars("")), decodeXorString(toXorChars("")));
        serverLookup = Collections.unmodifiableMap(tempLookup);
    }

    // Single-character inputs get their only character masked; other inputs are returned as they are.
    private static char[] toXorChars(String source)
    {
        char[] data = source.toCharArray();
        int length;
        do
        {
            length = data.length;
            if (length != 1)
            {
                return data;
            }
        }
        while (length == 0);
        // A single character is masked with 0x54 here and then XORed with 47 by decodeXorString;
        // for 'A' (65) that gives 65^84=21, then 21^47=58, which is ':'.
        data[0] ^= 0x54;
        return data;
    }

    // XORs each character with a five-value repeating key.
    private static String decodeXorString(char[] data)
    {
        int i = 0;
        while (i < data.length)
        {
            int key;
            // The key depends only on the index modulo 5; index 7, for example, has 7%5=2 and so
            // uses 2.
            switch (i % 5)
            {
            case 0:
                key = 47;
                break;
            case 1:
                key = 32;
                break;
            case 2:
                key = 2;
                break;
            case 3:
                key = 31;
                break;
            default:
                key = 84;
                break;
            }
            // XOR with the same key undoes itself, so running a result back through this loop
            // returns the input characters.
            data[i] = (char) (data[i] ^ key);
            i++;
        }

        // new String copies the array, and intern returns a shared canonical instance for equal
        // text.
        return new String(data).intern();
    }
}
