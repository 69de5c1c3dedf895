/*
 * Tells each OnExperimentsProcessedListener in the list given to the constructor that experiment
 * processing has finished, after logging a diagnostic message fixed at class load. The message is
 * unmasked once by XOR-ing each character with a key that cycles through five values.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class NotifyExperimentsProcessedTask extends BaseTask {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;
    private static final String logMessage;
    
    static {
        // Decode the masked message once at class load
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }
    
    NotifyExperimentsProcessedTask(final ExperimentManager manager, final List<Apptimize.OnExperimentsProcessedListener> listeners) {
        super();
        this.manager = manager;
        this.listeners = listeners;
    }
    
    @Override
    public void run() {
        // The log line is written before any listener is called, even when the list is empty.
        Diagnostics.log(NotifyExperimentsProcessedTask.logMessage);
        final Iterator<Apptimize.OnExperimentsProcessedListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onExperimentsProcessed();
            // With BaseEvent.debugMode set, only the first listener in the list is notified.
            if (BaseEvent.debugMode) {
                break;
            }
        }
    }
}
