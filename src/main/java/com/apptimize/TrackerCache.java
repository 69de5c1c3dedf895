/*
 * Keeps, for each screen key, either a root tracker or a plain descriptor list, never both,
 * because each put removes the key from the other map. lookup prefers the tracker's own nodes.
 * getAll and keys return new collections, so callers can iterate them while the cache changes.
 * With weakKeys, entries disappear once a key is no longer strongly reachable.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Root trackers (or, for screens that are not tracked, their descriptor lists) by Activity, popup or fragment. */
class TrackerCache<K> {
    private final Map<K, RootTracker> trackers;
    private final Map<K, List<AttributeMap>> nodes;

    TrackerCache(boolean weakKeys) {
        // WeakHashMap holds keys weakly, so a discarded Activity or fragment can be garbage
        // collected. HashMap keeps keys alive until remove is called.
        trackers = weakKeys ? new WeakHashMap<K, RootTracker>() : new HashMap<K, RootTracker>();
        nodes = weakKeys ? new WeakHashMap<K, List<AttributeMap>>() : new HashMap<K, List<AttributeMap>>();
    }

    RootTracker get(K key) {
        return trackers.get(key);
    }

    void put(K key, RootTracker tracker) {
        // Removing the list first keeps the key in at most one map.
        nodes.remove(key);
        trackers.put(key, tracker);
    }

    void put(K key, List<AttributeMap> list) {
        trackers.remove(key);
        nodes.put(key, list);
    }

    /** The descriptors of the screen: the tracker's nodes if it is tracked, else the stored list. */
    List<AttributeMap> lookup(K key) {
        RootTracker tracker = trackers.get(key);
        if (tracker != null) {
            return tracker.getNodes();
        }
        return nodes.get(key);
    }

    Collection<RootTracker> getAll() {
        // A copy, so later puts and removes do not disturb iteration over it.
        return new ArrayList<RootTracker>(trackers.values());
    }

    Iterable<K> keys() {
        // Tracker keys come first, then list keys, in a new set that holds the keys strongly for
        // as long as it lives.
        Set<K> keys = new LinkedHashSet<K>(trackers.keySet());
        keys.addAll(nodes.keySet());
        return keys;
    }

    void remove(K key) {
        trackers.remove(key);
        nodes.remove(key);
    }
}
