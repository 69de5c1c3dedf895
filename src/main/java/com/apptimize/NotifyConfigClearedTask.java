/*
 * Calls onConfigCleared on the ConfigListeners of the StateManager it reaches through the dispatch
 * task, in the listener collection's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyConfigClearedTask extends BaseTask {
    final NotifyConfigClearedDispatchTask outer;
    NotifyConfigClearedTask(final NotifyConfigClearedDispatchTask outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public void run() {
        // The listeners are read through outer.processor when the task runs, not when it is built,
        // so listeners added in between are included.
        final Iterator<ConfigListener> iterator = outer.processor.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onConfigCleared();
            if (BaseEvent.debugMode) {
                break;
            }
        }
    }
}
