/*
 * After the ViewTracker constructor runs, registers AdapterViewCallbacks on the adapter the view
 * has at that moment; a null adapter gets no observer. refresh just rescans the children.
 */
package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

/** The tracker of an AdapterView: re-scans its children whenever its adapter's data change. */
class AdapterViewNode extends ViewTracker {
    AdapterViewNode(AdapterView<?> view, ChildContainer parent, Integer index, ViewFactory factory) {
        super(view, parent, index, factory);
        Adapter adapter = view.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(new AdapterViewCallbacks(factory.getBridge(), view, this));
        }
    }

    void refresh() {
        rescanChildren();
    }
}
