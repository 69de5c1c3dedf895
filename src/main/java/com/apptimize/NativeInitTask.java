/*
 * Carries every argument a native initializer needs, calls that initializer reflectively on run,
 * and stores its boolean outcome in a shared AtomicBoolean. The constructor only copies its
 * arguments and, when tracing is on, bumps a global instance counter. run passes the device SDK
 * level, three start/end pairs of longs, callback and logger names, the target SDK, five values
 * unpacked from UnsafeOffsets and the QA-log flag. Either caught reflection failure is logged with
 * one of two messages prepared at class load, and false is stored.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeInitTask extends BaseTask {
    final ReflectionBridge bridge;
    final Method initNative;
    final long libArtStart;
    final long libArtEnd;
    final long libArtCompilerStart;
    final long libArtCompilerEnd;
    final long libCrashReportStart;
    final long libCrashReportEnd;
    final String callbackClassName;
    final String callbackMethodName;
    final Object nativeLogger;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final UnsafeOffsets unsafeOffsets;
    final boolean enableQALogs;
    final AtomicBoolean result;
    private static final String[] errorMessages;
    
    static {
        // Decode the masked messages once at class load
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        // Each of the two strings is unmasked with the same five-key cycle, so each message keeps
        // its array position.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 85;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        errorMessages = decoded;
    }
    
    NativeInitTask(final ReflectionBridge bridge, final Method initNative, final long libArtStart, final long libArtEnd, final long libArtCompilerStart, final long libArtCompilerEnd, final long libCrashReportStart, final long libCrashReportEnd, final String callbackClassName, final String callbackMethodName, final Object nativeLogger, final String nativeLoggerClassName, final String nativeLoggerMethodName, final int targetSdkVersion, final UnsafeOffsets unsafeOffsets, final boolean enableQALogs, final AtomicBoolean result) {
        super();
        // The counter is read before the fields are set and written back only when tracing is on,
        // so with tracing off the value read is discarded.
        int count = InstanceCounter.count;
        this.bridge = bridge;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.libArtEnd = libArtEnd;
        this.libArtCompilerStart = libArtCompilerStart;
        this.libArtCompilerEnd = libArtCompilerEnd;
        this.libCrashReportStart = libCrashReportStart;
        this.libCrashReportEnd = libCrashReportEnd;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLogger = nativeLogger;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
        this.result = result;
        // Counts instances only while tracing is on
        if (BaseTask.tracing) {
            count++;
            InstanceCounter.count = count;
        }
    }
    
    @Override
    public void run() {
        // Starts as false so that both catch branches below store false in result.
        boolean initialized = false;
        try {
            // invoke gets a null receiver, so initNative must be a static method, and the argument
            // order must match its parameter list exactly; the returned Boolean becomes
            // initialized.
            initialized = (Boolean)this.initNative.invoke(null, Build.VERSION.SDK_INT, this.libArtStart, this.libArtEnd, this.libArtCompilerStart, this.libArtCompilerEnd, this.libCrashReportStart, this.libCrashReportEnd, this.callbackClassName, this.callbackMethodName, this.nativeLogger, this.nativeLoggerClassName, this.nativeLoggerMethodName, this.targetSdkVersion, this.unsafeOffsets.arrayBaseOffset, this.unsafeOffsets.arrayIndexScale, this.unsafeOffsets.fieldOffset, this.unsafeOffsets.methodOffset, this.unsafeOffsets.addressSize, this.enableQALogs);
            this.result.set(initialized);
        }
        catch (IllegalAccessException e) {
            // Access to initNative was refused; this is logged with the second prepared message
            // plus the stack trace.
            this.bridge.runtime.getDispatcher().logError(ReflectionBridge.LOG_TAG, NativeInitTask.errorMessages[1], MiscUtils.stackTraceToString(e));
            this.result.set(initialized);
        }
        catch (InvocationTargetException e) {
            // An InvocationTargetException wraps whatever the invoked method itself threw; it is
            // logged with the first prepared message.
            this.bridge.runtime.getDispatcher().logError(ReflectionBridge.LOG_TAG, NativeInitTask.errorMessages[0], MiscUtils.stackTraceToString(e));
            this.result.set(initialized);
        }
    }
}
