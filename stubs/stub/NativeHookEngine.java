package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the native method-hook engine: the library whose static initNative NativeInitTask invokes
 * (by reflection, with the SDK level, the runtime library address ranges, the hook callback class and method
 * that the engine calls after each hooked method, a native logger, the target SDK level, the UnsafeOffsets
 * figures and the QA-log switch), and which would then run the hooks that MethodInvoker keeps.
 * It records each registration and reports hooking as unavailable: initNative returns false, so the SDK's
 * HookEngine.hookingAvailable stays false, and no hook ever fires.
 */
public final class NativeHookEngine {
    private static final List<String> registrations = new CopyOnWriteArrayList<>();

    private NativeHookEngine() {
    }

    /** The method NativeInitTask invokes; its parameters are the ones that task passes, in order. */
    public static boolean initNative(int sdkInt, long libArtStart, long libArtEnd, long libArtCompilerStart,
            long libArtCompilerEnd, long libCrashReportStart, long libCrashReportEnd, String callbackClassName,
            String callbackMethodName, Object nativeLogger, String nativeLoggerClassName,
            String nativeLoggerMethodName, int targetSdkVersion, int arrayBaseOffset, int arrayIndexScale,
            long fieldOffset, long methodOffset, int addressSize, boolean enableQALogs) {
        registrations.add("hook callback " + callbackClassName + "." + callbackMethodName + ", logger "
                + nativeLoggerClassName + "." + nativeLoggerMethodName + ", sdk " + sdkInt + ", target sdk "
                + targetSdkVersion);
        return false;
    }

    /** Each registration received, oldest first. */
    public static List<String> registrations() {
        return Collections.unmodifiableList(new ArrayList<>(registrations));
    }
}
