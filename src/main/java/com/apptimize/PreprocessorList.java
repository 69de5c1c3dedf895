/*
 * An immutable cursor into a list of preprocessors: head is the element at index, and tail is a
 * new cursor one step further, or null at the end. For example, three items give cursors at 0, 1
 * and 2, and the tail of the cursor at 2 is null.
 */
package com.apptimize;

import java.util.List;

// The rest of a chain of metadata preprocessors: its head, and the rest after it (null at the end).
class PreprocessorList {
    private final List<MetadataPreprocessor> listeners;
    private final int index;

    /**
     * Every cursor shares the same list object; nothing is copied.
     */
    private PreprocessorList(List<MetadataPreprocessor> listeners, int index) {
        this.listeners = listeners;
        this.index = index;
    }

    // The whole chain, or null if it is empty.
    static PreprocessorList of(List<MetadataPreprocessor> listeners) {
        return listeners == null || listeners.isEmpty() ? null : new PreprocessorList(listeners, 0);
    }

    MetadataPreprocessor head() {
        return listeners.get(index);
    }

    PreprocessorList tail() {
        return index + 1 < listeners.size() ? new PreprocessorList(listeners, index + 1) : null;
    }
}
