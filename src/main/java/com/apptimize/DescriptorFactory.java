/*
 * Collects the descriptor attributes in a fresh map and wraps it in an AttributeMap, leaving out
 * parent and index when they are null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the descriptor of a screen root or a view: its kind, class, enclosing class and child index. */
class DescriptorFactory {
    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String PARENT = "parent";
    static final String INDEX = "index";

    static AttributeMap describe(String kind, Class<?> type, Class<?> parent) {
        return describe(kind, type, parent, null);
    }

    /**
     * Example: describe("view", android.widget.TextView.class, null, 2) gives kind view, class
     * android.widget.TextView and index 2, with no parent key.
     */
    static AttributeMap describe(String kind, Class<?> type, Class<?> parent, Integer index) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(KIND, kind);
        attributes.put(CLASS, type.getName());
        if (parent != null) {
            attributes.put(PARENT, parent.getName());
        }
        if (index != null) {
            attributes.put(INDEX, index);
        }
        return new AttributeMap(attributes);
    }
}
