/*
 * Keeps targeting attributes per scope in an AttributeStore and mirrors every change to the app's
 * other processes. The constructor first creates a SyncedStore with a loader and a saver, then a
 * Bridge that exposes setAttributes and removeAttributes to remote calls, and finally loads the
 * stored state. Every change is sent with the checksum of the whole attribute map, so receivers
 * can tell whether they hold the same state. Mutators and readers synchronize on this object, so a
 * merge, its checksum and its broadcast happen as one step.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class SyncedAttributes implements com.apptimize.SyncedState {

    static final String TAG = SyncedAttributes.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private ScopedTaskRunner runtime;
    private Bridge bridge;
    private SyncedStore store;

    AttributeStore attributeStore = new AttributeStore();

    /** Reverses the XOR masking applied to the string constants. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public SyncedAttributes(DataSource dataSource, ScopedTaskRunner runtime) {
        // The store must exist before listeners are registered on it and before reset reloads it.
        store = new SyncedStore(this, dataSource, runtime);
        this.runtime = runtime;

        // Both listeners share one topic, so reload hands the single stored value to each of them.
        // On flush, each listener's value is written in turn, so the saver's non-null value lands
        // last.
        store.register(SyncedStore.LOAD_KEY, new AttributesLoader(this));
        store.register(SyncedStore.LOAD_KEY, new AttributesSaver(this));

        try {
            // Only the two mutators are exposed, found by name and parameter types. A renamed
            // method or a changed signature raises NoSuchMethodException, which is only logged.
            bridge = new ObjectProxyBuilder(this)
                    .addMethod(STRINGS[0], SyncedAttributes.class.getDeclaredMethod("setAttributes", AttributeScope.class, Map.class))
                    .addMethod(STRINGS[1], SyncedAttributes.class.getDeclaredMethod("removeAttributes", AttributeScope.class))
                    .bind(runtime.getSyncHub());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[2], e);
        }

        // Runs last, after both listeners are registered, so the loaded value reaches them.
        reset();
    }

    @Override
    synchronized public void reset() {
        store.reload();
    }

    @Override
    public void flushPending() {
        // Binds to the sync service before the state is written.
        runtime.getSyncHub().ensureReady();
        store.flush();
    }

    @Override
    synchronized public void reportChecksum() {
        runtime.getSyncHub().ensureReady();
        // only record timestamp
        bridge.sendChecksum(getChecksum());
    }

    @Override
    public long getChecksum() {
        // Digests the full map across all scopes, not a single scope.
        return Digest.ofMap(attributeStore.asUnmodifiableMap());
    }

    /** Adds or updates attributes. */
    synchronized protected boolean setAttributes(AttributeScope scope, Map<String, Object> attributes) {
        // Copied so that later changes to the caller's map affect neither the store nor the values
        // sent to other processes.
        Map<String, Object> copy = new HashMap<>(attributes);
        boolean changed = attributeStore.mergeProperties(scope, copy);

        // only record when attributes changed
        if (changed) {
            // Sent after the merge, so the checksum describes the state that includes this change.
            bridge.invoke(STRINGS[3], getChecksum(), scope, copy);
        }

        return changed;
    }

    /** Removes attributes only matching given scope. */
    synchronized protected void removeAttributes(AttributeScope scope) {
        attributeStore.removeMatching(scope);
        // Broadcast even when nothing matched the scope, unlike setAttributes.
        bridge.invoke(STRINGS[4], getChecksum(), scope);
    }

    synchronized protected Map<String, Object> getPrimaryAttributes() {
        // The primary and secondary readers are the fixed-scope cases of getAttributesOf.
        return attributeStore.getUnqualifiedProperties(AttributeScope.PRIMARY);
    }

    synchronized protected Map<String, Object> getSecondaryAttributes() {
        return attributeStore.getUnqualifiedProperties(AttributeScope.SECONDARY);
    }

    synchronized protected Map<String, Object> getAllAttributes() {
        return attributeStore.asUnmodifiableMap();
    }

    synchronized protected Map<String, Object> getAttributesFor(Filter filter) {
        return attributeStore.filterProperties(filter);
    }

    synchronized protected Map<String, Object> getAttributesOf(AttributeScope scope) {
        return attributeStore.getUnqualifiedProperties(scope);
    }

    synchronized protected Object getAttributeValue(AttributeScope scope, String name) {
        return attributeStore.getValue(scope, name);
    }
}
