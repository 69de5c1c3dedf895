/*
 * Reports one state transition to each ConfigListener of the outer task's processor through
 * onStateChanged: the from and to snapshots and the update type held by the outer task.
 * BaseEvent.debugMode cuts the loop after the first listener.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyTransitionListenersTask extends BaseTask {
    final NotifyTransitionTask outer;
    NotifyTransitionListenersTask(final NotifyTransitionTask outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public void run() {
        final Iterator<ConfigListener> iterator = outer.processor.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStateChanged(this.outer.from, this.outer.to, this.outer.updateType);
            if (BaseEvent.debugMode) {
                break;
            }
        }
    }
}
