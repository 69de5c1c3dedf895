/*
 * Adds a limit, an id set and a list of tracking records to the base builder and builds an
 * IdListEvent from itself; the setters store the passed collections directly, replacing the empty
 * defaults.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SetListRequestBuilder<T extends SetListRequestBuilder<T>> extends RequestBuilder<T, IdListEvent> {
    int limit;
    Set<Long> ids = new HashSet<Long>();
    List<TrackingRecord> entries = new ArrayList<TrackingRecord>();

    public SetListRequestBuilder(EventSource source) {
        super(source);
    }

    public T setLimit(int limit) {
        this.limit = limit;
        return this.self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return this.self();
    }

    public T setEntries(List<TrackingRecord> entries) {
        this.entries = entries;
        return this.self();
    }

    @Override
    public IdListEvent build() {
        return new IdListEvent(this);
    }
}
