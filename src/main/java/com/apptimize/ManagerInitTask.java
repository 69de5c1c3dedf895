/*
 * Builds the ApptimizeManager from the application context and the class loader of the given
 * context, then publishes it through the shared reference.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends BaseTask {
    final Context appContext;
    final Context context;
    final AtomicReference<ApptimizeManager> managerReference;

    ManagerInitTask(Context appContext, Context context, AtomicReference<ApptimizeManager> managerReference) {
        this.appContext = appContext;
        this.context = context;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        // The cast requires appContext to be an Application; any other Context throws
        // ClassCastException before the reference is set.
        ApptimizeManager manager = new ApptimizeManager((Application) appContext, context.getClassLoader());
        managerReference.set(manager);
    }
}
