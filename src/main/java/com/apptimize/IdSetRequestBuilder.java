/*
 * Holds the builder state for an IdSetEvent: ids and records start empty, and each setter replaces
 * the whole collection and returns self() for chaining. build hands this builder to IdSetEvent,
 * which copies both collections.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IdSetRequestBuilder<T extends IdSetRequestBuilder<T>> extends RequestBuilder<T, IdSetEvent> {
	Set<Long> ids = new HashSet<Long>();
	List<TrackingRecord> records = new ArrayList<TrackingRecord>();
	
	public IdSetRequestBuilder(EventSource source) {
		super(source);
	}

	public T setIds(Set<Long> ids) {
		// The given set is stored, not copied. A null here makes build throw when the event copies
		// the set into a HashSet.
		this.ids = ids;
		return this.self();
	}

	public T setRecords(List<TrackingRecord> records) {
		this.records = records;
		return this.self();
	}

	public T setExtras(Map<String, Object> extras) {
		// the map is not stored
		return this.self();
	}

	@Override
	public IdSetEvent build() {
		return new IdSetEvent(this);
	}
}
