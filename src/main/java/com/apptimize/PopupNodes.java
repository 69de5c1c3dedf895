/*
 * A list that starts with exactly one element, the root descriptor passed in.
 */
package com.apptimize;

import java.util.ArrayList;

/** The descriptor list of a popup screen that is not tracked: just its root descriptor. */
class PopupNodes extends ArrayList<AttributeMap> {
    PopupNodes(ViewTrackingManager manager, AttributeMap root) {
        add(root);
    }
}
