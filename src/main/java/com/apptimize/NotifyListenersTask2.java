package com.apptimize;

import java.util.Iterator;

class NotifyListenersTask2 extends BaseTask {
    final ListenerUpdate owner;

    NotifyListenersTask2(ListenerUpdate listenerUpdate) {
        this.owner = listenerUpdate;
    }

    @Override
    public void run() {
        boolean debug = ViewTrackingManager.debugEnabled;
        for (Iterator iterator = this.owner.this$0.getListeners().iterator(); iterator.hasNext();) {
            Listener listener = (Listener) iterator.next();
            listener.update(this.owner.this$0.context);
            if (debug) {
                return;
            }
        }
    }
}
