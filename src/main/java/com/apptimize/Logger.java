/*
 * Every level method funnels into log. log appends an error's stack trace to the message, prints
 * the text at the matching android.util.Log priority, and also hands it to DebugLogger. trace maps
 * to VERBOSE like verbose, notice maps to INFO, and critical maps to ASSERT. The runSafely
 * variants run a task, catch any Throwable, and log it at error level under the given tag.
 */
package com.apptimize;

/**
 * The SDK's one logger: writes to the platform log and to the debug trace file, and runs tasks so that
 * a failure is logged rather than thrown.
 */
class Logger {
    static void trace(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message, null);
    }

    static void verbose(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message, null);
    }

    static void verbose(String tag, String message, Throwable error) {
        log(android.util.Log.VERBOSE, tag, message, error);
    }

    static void debug(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    static void debug(String tag, String message, Throwable error) {
        log(android.util.Log.DEBUG, tag, message, error);
    }

    static void info(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    static void info(String tag, String message, Throwable error) {
        log(android.util.Log.INFO, tag, message, error);
    }

    static void notice(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    static void warn(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    static void warn(String tag, String message, Throwable error) {
        log(android.util.Log.WARN, tag, message, error);
    }

    static void error(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    static void error(String tag, String message, Throwable error) {
        log(android.util.Log.ERROR, tag, message, error);
    }

    static void critical(String tag, String message) {
        log(android.util.Log.ASSERT, tag, message, null);
    }

    static void critical(String tag, String message, Throwable error) {
        log(android.util.Log.ASSERT, tag, message, error);
    }

    static void runSafely(String tag, Runnable task) {
        try {
            // Catching Throwable means errors as well as exceptions are logged and swallowed, so
            // the caller carries on.
            task.run();
        } catch (Throwable t) {
            // With no name given, the task's toString becomes the log message.
            error(tag, String.valueOf(task), t);
        }
    }

    static void runSafely(String tag, Runnable task, String name) {
        try {
            task.run();
        } catch (Throwable t) {
            error(tag, name, t);
        }
    }

    private static void log(int priority, String tag, String message, Throwable error) {
        // A newline separates the message from the stack trace; with no error, the message passes
        // through unchanged.
        String text = error == null ? message : message + '\n' + android.util.Log.getStackTraceString(error);
        // String.valueOf turns a null tag or text into the string "null" instead of passing null
        // to println.
        android.util.Log.println(priority, String.valueOf(tag), String.valueOf(text));
        // The debug trace gets the same text, stack trace included, at every priority.
        DebugLogger.logKeyValue(tag, text);
    }
}
