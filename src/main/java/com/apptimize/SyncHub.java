/*
 * Holds one process's registry of synced-object bridges by key, its SyncClient, and two shared
 * maps of targeting inputs. Bridges are registered under a key and found again by bridgeFor when
 * sync traffic names that key. ensureReady binds the client before state is flushed or reported.
 * All three maps are ConcurrentHashMaps, so different threads can use them, but they reject null
 * keys and null values.
 */
package com.apptimize;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The sync hub of one process: the bridges of its synced objects by key, and its client link to the sync router.
class SyncHub {
    // A flag that nothing sets.
    static int flag;

    private final Map<String, Bridge> bridges = new ConcurrentHashMap<String, Bridge>();
    private final boolean primary;
    final SyncClient client;

    /**
     * @param primary true in the app's main process, which keeps the shared state and runs the router
     */
    SyncHub(Context context, boolean primary) {
        this.primary = primary;
        // The client receives a reference to this hub before the constructor has finished; primary
        // is already set at that point.
        this.client = new SyncClient(this, context);
    }

    void register(String key, Bridge bridge) {
        // A second register under the same key replaces the earlier bridge; a null key or null
        // bridge throws NullPointerException from the concurrent map.
        bridges.put(key, bridge);
    }

    // null for a key no synced object is registered under, or for no key
    Bridge bridgeFor(String key) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        return key == null ? null : bridges.get(key);
    }

    // True in the primary process.
    boolean isPrimary() {
        return primary;
    }

    // Makes sure this process is linked to the sync service.
    void ensureReady() {
        // SyncedAttributes calls this before every flush and every checksum report, so bind is
        // reached many times, not once.
        client.bind();
    }

    // URL templates of the server-hosted id lists that targeting rules name, by list name.
    private final Map<String, Object> urlTemplates = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the live map rather than a copy, so callers' writes go straight into the hub.
     */
    Map<String, Object> getUrlTemplates() {
        return urlTemplates;
    }

    // Attributes of the SDK and the device that targeting rules can test, by name; setup fills them.
    private final Map<String, Object> deviceAttributes = new ConcurrentHashMap<String, Object>();

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    int getProcessId() {
        // The operating system's id of the calling process, the same for every hub in one process.
        return android.os.Process.myPid();
    }
}
