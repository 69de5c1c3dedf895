/*
 * Binds a SyncClient to a service: on connection it wraps the service's binder in a Messenger,
 * stores it as the client's router messenger and then notifies the client; on disconnection it
 * logs a warning with the component name and tells the client the service was lost.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    final private static String disconnectedMessage;
    static {
        // decodes the masked string constant
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // Each char is XORed with a key chosen by its position modulo 5, cycling through five
            // values.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        disconnectedMessage = new String(chars).intern();
    }
    final SyncClient client;

    MessengerConnection(SyncClient client) {
        this.client = client;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder == null) {
            return; // the service gave no binder: there is no router to talk to
        }
        // Stored before onServiceBound so the client's bound handler can already send through it.
        this.client.routerMessenger = new Messenger(iBinder);
        this.client.onServiceBound();
    }

    public void onServiceDisconnected(ComponentName componentName) {
        Logger.warn(SyncClient.tag, disconnectedMessage + componentName);
        this.client.onServiceLost();
    }
}
