package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class SyncedAttributes implements com.apptimize.Lifecycle {

    static final String TAG = SyncedAttributes.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private ScopedTaskRunner config;
    private Bridge recorder;
    private SyncedStore eventBus;

    AttributeStore ruleStore = new AttributeStore();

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

    public SyncedAttributes(DataSource dataSource, ScopedTaskRunner analytics) {
        eventBus = new SyncedStore(this, dataSource, analytics);
        config = analytics;

        eventBus.register(SyncedStore.LOAD_KEY, new RuleListener(this));
        eventBus.register(SyncedStore.LOAD_KEY, new SessionListener(this));

        try {
            recorder = new ObjectProxyBuilder(this)
                    .addMethod(STRINGS[0], SyncedAttributes.class.getDeclaredMethod("trackEvent", AttributeScope.class, Map.class))
                    .addMethod(STRINGS[1], SyncedAttributes.class.getDeclaredMethod("removeRules", AttributeScope.class))
                    .bind(config.getResolver());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[2], e);
        }

        reset();
    }

    @Override
    synchronized public void reset() {
        eventBus.reload();
    }

    @Override
    public void flushPending() {
        config.getResolver().ensureReady();
        eventBus.flush();
    }

    @Override
    synchronized public void reportChecksum() {
        config.getResolver().ensureReady();
        // only record timestamp
        recorder.sendChecksum(getChecksum());
    }

    @Override
    public long getChecksum() {
        return Digest.ofMap(ruleStore.asUnmodifiableMap());
    }

    /** Adds or updates rules. */
    synchronized protected boolean trackEvent(AttributeScope type, Map<String, Object> rules) {
        Map<String, Object> names = new HashMap<>(rules);
        boolean newRules = ruleStore.mergeProperties(type, names);

        // only record when rules changed
        if (newRules) {
            recorder.invoke(STRINGS[3], getChecksum(), type, names);
        }

        return newRules;
    }

    /** Removes rules only matching given type. */
    synchronized protected void removeRules(AttributeScope type) {
        ruleStore.removeMatching(type);
        recorder.invoke(STRINGS[4], getChecksum(), type);
    }

    synchronized protected Map<String, Object> getPrimaryRules() {
        return ruleStore.getUnqualifiedProperties(AttributeScope.PRIMARY);
    }

    synchronized protected Map<String, Object> getSecondaryRules() {
        return ruleStore.getUnqualifiedProperties(AttributeScope.SECONDARY);
    }

    synchronized protected Map<String, Object> getAllRules() {
        return ruleStore.asUnmodifiableMap();
    }

    synchronized protected Map<String, Object> getRulesFor(Filter filter) {
        return ruleStore.filterProperties(filter);
    }

    synchronized protected Map<String, Object> getRulesOfType(AttributeScope type) {
        return ruleStore.getUnqualifiedProperties(type);
    }

    synchronized protected Object getRuleValue(AttributeScope key, String name) {
        return ruleStore.getValue(key, name);
    }
}
