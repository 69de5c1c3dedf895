/*
 * The list starts with exactly one element, the root passed in.
 */
package com.apptimize;

import java.util.ArrayList;

/** The descriptor list of a fragment screen that is not tracked: just its root descriptor. */
class FragmentNodes extends ArrayList<AttributeMap> {
    FragmentNodes(ViewTrackingManager manager, AttributeMap root) {
        add(root);
    }
}
