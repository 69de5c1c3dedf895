/*
 * Calls each Callback registered in the outer task's manager.experimentListeners, in iteration
 * order; when BaseEvent.debugMode is set, the loop stops after the first one.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyExperimentListenersLoopTask extends BaseTask {
    final NotifyExperimentListenersTask outer;
    NotifyExperimentListenersLoopTask(final NotifyExperimentListenersTask outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public void run() {
        final Iterator<Callback> iterator = outer.manager.experimentListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().call();
            if (BaseEvent.debugMode) {
                break;
            }
        }
    }
}
