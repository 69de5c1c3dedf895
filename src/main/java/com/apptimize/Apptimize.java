package com.apptimize;

/**
 * The facade that an app calls: setup, and one call for each job of the SDK.
 */
public class Apptimize {
    // Flags left by the obfuscator; nothing sets them, and they stay 0.
    static int controlFlag;
    static int debugLevel;
    static int flowFlag;
    static int d;

    static String logTag = Apptimize.class.getSimpleName();
    static volatile Bootstrapper options;
    static volatile ApptimizeManager manager;

    public enum IsFirstTestRun {
        YES, NO
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        VARIANT_CHANGED,
        NOT_TARGETED,
        EXPERIMENT_STOPPED
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Disables the SDK in this process for good. */
    static void disable() {
        // setup and teardown are written with the start
    }

    /** Disables the running SDK: the server's kill switch. */
    static void d() {
        disable();
    }

    /** Warns whatever the log level. */
    static void b(String message) {
        android.util.Log.w(logTag, message);
    }
}
