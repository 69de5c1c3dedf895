/*
 * Hands any process that binds the router's binder, built from this service by
 * MessengerBinderVariable, provided this process's setup published a Messenger.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The bound service (declared in the app's manifest) through which every process reaches the sync router.
public class ApptimizeService extends Service {
    // the router's Messenger, set in the process that runs the router
    static Messenger messenger;

    // no binder in a process that runs no router (setup makes none when the process is not the main one)
    @Override
    public IBinder onBind(Intent intent) {
        return messenger == null ? null : new MessengerBinderVariable(this).get();
    }
}
