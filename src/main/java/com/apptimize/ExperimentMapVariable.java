/*
 * Gets a map of Long keys to string-keyed maps by running an ExperimentMapTask on the calling
 * thread; the reference starts null, so get returns null if the task sets nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class ExperimentMapVariable extends Variable<Map<Long,Map<String,Object>>> {
    final ApptimizeOptions options;

    ExperimentMapVariable(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> get() {
        AtomicReference<Map<Long, Map<String, Object>>> resultRef = new AtomicReference<Map<Long, Map<String, Object>>>(null);
        TaskDispatcher.runOnCallingThread(new ExperimentMapTask(this, resultRef));
        return resultRef.get();
    }
}
