package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    final private static String tag;
    static {
        // decodes the masked string constant
        char[] cArr = "".toCharArray();
        int i = 0;
        while (i < cArr.length) {
            int key;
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
            cArr[i] = (char) (cArr[i] ^ key);
            i++;
        }
        tag = new String(cArr).intern();
    }
    final SyncClient client;

    MessengerConnection(SyncClient client) {
        this.client = client;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder == null) {
            return; // the service gave no binder: there is no router to talk to
        }
        this.client.routerMessenger = new Messenger(iBinder);
        this.client.onServiceBound();
    }

    public void onServiceDisconnected(ComponentName componentName) {
        Logger.warn(SyncClient.tag, tag + componentName);
        this.client.onServiceLost();
    }
}
