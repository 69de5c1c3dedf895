/*
 * Common view of tracked tree nodes: each can write itself as JSON, report its match state and
 * descriptor path, and gather or update its child containers through a set the caller supplies.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of the tracked view tree: a root tracker or a view tracker, with its matched rules and descriptor path. */
public interface ChildContainer {
    JSONObject toJson() throws JSONException;

    MatchList getState();

    /** The descriptors from the root down to this node, as a new list that the caller may extend. */
    List<AttributeMap> getDescriptors();

    void collectChildren(Set<ChildContainer> set);

    void updateChildren(boolean result, Set<ChildContainer> active);
}
