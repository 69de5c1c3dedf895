/*
 * Bundles the inputs a targeting evaluation reads, in final fields. The constructor replaces each
 * null map or list with an empty one, so no getter returns null, but keeps non-null maps by
 * reference without copying them. The with* methods build a new context that differs in one field
 * and leave the original as it was.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Everything a targeting rule can test: attributes, flags, experiment history, id lists, session flags.
class EvalContext {
    private final SyncHub hub;
    private final Map<String, Object> attributes;
    private final Map<String, Object> overrides;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> ids;
    private final EvalKind kind;
    private final int revision;
    private final Map<String, Boolean> session;

    EvalContext(SyncHub hub, Map<String, Object> attributes, Map<String, Object> overrides,
                Map<String, Boolean> flags, List<Map<String, Object>> history, Map<String, Set<String>> ids,
                EvalKind kind, int revision) {
        // The session map starts empty here; only withSession sets another one.
        this(hub, attributes, overrides, flags, history, ids, kind, revision,
             Collections.<String, Boolean>emptyMap());
    }

    private EvalContext(SyncHub hub, Map<String, Object> attributes, Map<String, Object> overrides,
                        Map<String, Boolean> flags, List<Map<String, Object>> history, Map<String, Set<String>> ids,
                        EvalKind kind, int revision, Map<String, Boolean> session) {
        this.hub = hub;
        // A null becomes an immutable empty collection, so a caller that gets one back cannot add
        // to it.
        this.attributes = attributes != null ? attributes : Collections.<String, Object>emptyMap();
        this.overrides = overrides != null ? overrides : Collections.<String, Object>emptyMap();
        this.flags = flags != null ? flags : Collections.<String, Boolean>emptyMap();
        this.history = history != null ? history : Collections.<Map<String, Object>>emptyList();
        this.ids = ids != null ? ids : Collections.<String, Set<String>>emptyMap();
        this.kind = kind;
        this.revision = revision;
        this.session = session != null ? session : Collections.<String, Boolean>emptyMap();
    }

    // The attributes, then the overriding attributes, then the flags; a later map wins.
    AttributeProvider getAttributes() {
        // Built fresh on each call; for example, attributes {"a":1} with flags {"a":true} give "a"
        // = true.
        Map<String, Object> all = new HashMap<String, Object>(attributes);
        all.putAll(overrides);
        all.putAll(flags);
        return new AttributeProvider(all);
    }

    SyncHub getHub() {
        return hub;
    }

    // The values that fill the placeholders of an id-list URL template.
    Map<String, Object> getDeviceIds() {
        // The raw attributes map, without the overrides and flags that getAttributes merges in.
        return attributes;
    }

    // The metadata revision, sent along when an id list is fetched.
    int getRevision() {
        return revision;
    }

    List<Map<String, Object>> getHistory() {
        return history;
    }

    Map<String, Set<String>> getIds() {
        return ids;
    }

    Map<String, Boolean> getSession() {
        return session;
    }

    EvalKind getKind() {
        return kind;
    }

    /**
     * Each with* method passes every other field by reference, so the two contexts share the same
     * maps; a null argument becomes an empty one in the private constructor.
     */
    EvalContext withSession(Map<String, Boolean> newSession) {
        return new EvalContext(hub, attributes, overrides, flags, history, ids, kind, revision, newSession);
    }

    EvalContext withIds(Map<String, Set<String>> newIds) {
        return new EvalContext(hub, attributes, overrides, flags, history, newIds, kind, revision, session);
    }

    EvalContext withRevision(int newRevision) {
        return new EvalContext(hub, attributes, overrides, flags, history, ids, kind, newRevision, session);
    }
}
