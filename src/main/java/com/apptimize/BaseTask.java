/*
 * Abstract base for the SDK's Runnable tasks: each subclass puts its work in run(), and the class
 * also holds package-visible static boolean flags that start out false.
 */
package com.apptimize;

/**
 * A unit of work that the SDK hands to its dispatcher, to a looper or to a thread.
 */
abstract class BaseTask implements Runnable {
    // Flags that nothing sets.
    static boolean active;
    static boolean debugEnabled;
    static boolean flag;
    static boolean flowFlag;
    static boolean debugFlag;
    static boolean switchFlag;
    static boolean toggled;
    static boolean tracing;
    static boolean trackDepth;

    @Override
    public abstract void run();
}
