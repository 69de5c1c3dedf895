/*
 * Holds this process's application, class loader and running core. setup assigns core right after
 * ManagerInitTask creates the holder, and callers reach the experiment manager through that core.
 */
package com.apptimize;

import android.app.Application;

/**
 * The running SDK of this process, created on the main thread by ManagerInitTask; setup hands it the core.
 */
class ApptimizeManager {
    final Application application;
    final ClassLoader classLoader;
    /**
     * Volatile because the setup thread writes it after the object is created on another thread.
     */
    volatile ApptimizeCore core;

    ApptimizeManager(Application application, ClassLoader classLoader) {
        this.application = application;
        this.classLoader = classLoader;
    }

    ApptimizeCore getCore() {
        return core;
    }

    /**
     * Throws NullPointerException if called before core is assigned.
     */
    ExperimentManager getExperimentManager() {
        return core.getExperimentManager();
    }
}
