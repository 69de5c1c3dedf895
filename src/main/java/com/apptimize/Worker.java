/*
 * Holds the app Context, a ReportManager given through register, and dashboard context data given
 * through load, and queues apply tasks on the SDK's default executor. process hands the task to
 * SdkThreads.defaultExecutor wrapped in Logger.runSafely under this class's simple name, so the
 * task runs on another thread, not the caller's. The allowed property set is static, so every
 * Worker shares it.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/** Prepares the styles of visual changes before they are applied, and holds the app's resources and context data. */
class Worker {
    static boolean debugEnabled;
    // Properties with Drawable/ViewStyle values that a registrar has declared this worker prepares.
    private static final Set<String> allowed = new CopyOnWriteArraySet<String>();

    private final Context context;
    private ReportManager reportManager;
    private JSONObject contextData;

    Worker(Context context) {
        this.context = context;
    }

    Resources getResources() {
        return context.getResources();
    }

    void register(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    /** Keeps the context data that the dashboard sends. */
    void load(JSONObject data) {
        this.contextData = data;
    }

    /** Prepares the style values in the background, then runs the task that applies them. */
    void process(List<RuleSet> styles, final BaseTask task) {
        SdkThreads.defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.runSafely(Worker.class.getSimpleName(), task);
            }
        });
    }

    /**
     * The set is a CopyOnWriteArraySet, so allow and isAllowed can be called from any thread
     * without locking. Adding the same name twice still keeps one entry.
     */
    static void allow(String propertyName) {
        allowed.add(propertyName);
    }

    static boolean isAllowed(String propertyName) {
        return allowed.contains(propertyName);
    }
}
