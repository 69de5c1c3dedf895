package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ListSetRequestBuilder<T extends ListSetRequestBuilder<T>> extends RequestBuilder<T, IdSetTask> {
	Set<Long> ids = new HashSet<Long>();
	List<TrackingRecord> records = new ArrayList<TrackingRecord>();
	
	public ListSetRequestBuilder(EventSource source) {
		super(source);
	}

	public T setIds(Set<Long> ids) {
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
	public IdSetTask build() {
		return new IdSetTask(this);
	}
}
