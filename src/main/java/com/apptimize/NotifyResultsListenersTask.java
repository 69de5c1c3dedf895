/*
 * Sends onConfigChanged to each ConfigListener of the outer task's processor in turn, passing the
 * processor's pending-change flag and outer.newResults; with BaseEvent.debugMode set, only the
 * first listener is reached.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyResultsListenersTask extends BaseTask {
    final NotifyResultsDispatchTask outer;
    NotifyResultsListenersTask(final NotifyResultsDispatchTask outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public void run() {
        final Iterator<ConfigListener> iterator = outer.processor.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onConfigChanged(outer.processor.hasPendingChanges(), outer.newResults);
            if (BaseEvent.debugMode) {
                break;
            }
        }
    }
}
