package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends BaseTask {
    final Context appCtx;
    final Context ctx;
    final AtomicReference<ApptimizeManager> managerReference;

    ManagerInitTask(Context appCtx, Context ctx, AtomicReference<ApptimizeManager> managerReference) {
        this.appCtx = appCtx;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        ApptimizeManager manager = new ApptimizeManager((Application) appCtx, ctx.getClassLoader());
        managerReference.set(manager);
    }
}
