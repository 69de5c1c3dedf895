/*
 * Listeners live in a CopyOnWriteArrayList, so one thread can add a listener while another
 * iterates the list without a ConcurrentModificationException.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Something that opens and closes previews; it holds the listeners that follow their number. */
class PreviewCountSource {
    private final List<PreviewCountListener> listeners = new CopyOnWriteArrayList<PreviewCountListener>();

    void addListener(PreviewCountListener listener) {
        listeners.add(listener);
    }
}
