package com.apptimize;

import android.os.IBinder;

/**
 * Supplies the binder of the service's messenger, reading it anew on each get call.
 */
class MessengerBinderVariable extends Variable<IBinder> {
    final ApptimizeService service;

    MessengerBinderVariable(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
