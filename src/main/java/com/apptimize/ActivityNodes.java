/*
 * Always starts with exactly one entry, the root given to the constructor, at index 0.
 */
package com.apptimize;

import java.util.ArrayList;

/** The descriptor list of an activity screen that is not tracked: just its root descriptor. */
class ActivityNodes extends ArrayList<AttributeMap> {
    ActivityNodes(ViewTrackingManager manager, AttributeMap root) {
        add(root);
    }
}
